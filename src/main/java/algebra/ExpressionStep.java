package algebra;

/**
 * Hält einen Ausdruck, einen Schritt und eine Markierung
 */
public class ExpressionStep {
    /**
     * An expression with one step and a mark.
     */
    public MathNode expression;
    public OutputItem step;
    public Boolean flag;

    public ExpressionStep(MathNode expression, OutputItem step, Boolean flag) {
        this.expression = expression;
        this.step = step;
        this.flag = flag;
    }
}
