package algebra;

/**
 * Applies the log rules to a node; values[0] holds a flag that becomes true once any rule fires.
 */
public final class ConditionRule implements Processor {
  @Override
  public Pair<ValueArray, MathNode> process(MathNode toplevel, DivisionMode modifier, ValueArray _o) throws CalculationException {
    BooleanNodePair innerResult;
    /* append/access state properties */
    Boolean exactMode = (Boolean)_o.values[0];
    /* apply the simplification to the current node */
    innerResult = Simplifier2.applyLogRules(toplevel, new FlagSet2(false, true, false, false, false, false));
    // The flag only ever becomes true here and is never reset.
    exactMode = innerResult.flag ? true : exactMode;
    /* return state and changed object */
    _o.values[0] = exactMode;
    return new Pair<ValueArray, MathNode>(_o, innerResult.node);
  }

}
