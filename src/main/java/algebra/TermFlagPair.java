package algebra;

/**
 * Holder pairing a step log with a Boolean flag; both are stored as given.
 */
public class TermFlagPair {
    public StepLog term;
    public Boolean flag;

    public TermFlagPair(StepLog term, Boolean flag) {
        this.term = term;
        this.flag = flag;
    }
}
