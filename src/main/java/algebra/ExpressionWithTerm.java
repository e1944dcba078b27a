package algebra;

/**
 * An extra together with its ternary ternary.
 */
public class ExpressionWithTerm {

    public TernaryTerms ternary;
    public MathNode extra;

    public ExpressionWithTerm(TernaryTerms ternary, MathNode extra) {
        this.ternary = ternary;
        this.extra = extra;
    }
}
