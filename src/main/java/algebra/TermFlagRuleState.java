package algebra;

/**
 * Mutable holder grouping a step log, a Boolean flag and a point list, each stored as given.
 */
public class TermFlagRuleState {
    public StepLog first;
    public Boolean flag;
    public PointList rule;
    public TermFlagRuleState(StepLog first, Boolean flag, PointList rule) {
        this.first = first;
        this.flag = flag;
        this.rule = rule;
    }
}
