package algebra;

/**
 * An expression together with its ternary terms.
 */
public class ExpressionWithTerm {

    public TernaryTerms terms;
    public MathNode expression;

    public ExpressionWithTerm(TernaryTerms terms, MathNode expression) {
        this.terms = terms;
        this.expression = expression;
    }
}
