package algebra;

/**
 * A fraction split into a term and the rest, with the step that shows it; failed when it could
 * not be split.
 */
public class FractionSplit {
    /**
     * When failed is set, the expression and step may not hold a split.
     */
    public MathNode expression;
    public OutputItem step;
    public Boolean failed;

    public FractionSplit(MathNode expression, OutputItem step, Boolean failed) {
        this.expression = expression;
        this.step = step;
        this.failed = failed;
    }
}
