package algebra;

/**
 * Holder pairing a target term with an expression; both are stored as given.
 */
public class TermPair {
    public MathNode target;
    public MathNode expr;

    public TermPair(MathNode target, MathNode expr) {
        this.target = target;
        this.expr = expr;
    }
}
