package algebra;

/**
 * Mutable holder pairing a term with a Boolean flag; both are stored as given.
 */
public class TermFlagState {
    public MathNode term;
    public Boolean flag;
    public TermFlagState(MathNode term, Boolean flag) {
        this.term = term;
        this.flag = flag;
    }
}
