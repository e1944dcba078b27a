package algebra;

/**
 * Whether a node is a fraction, and the fraction found.
 */
public class FractionMatch {
    /**
     * matched and fraction are set independently by the constructor.
     */
    public Boolean matched;
    public OperatorNode fraction;

    public FractionMatch(Boolean matched, OperatorNode fraction) {
        this.matched = matched;
        this.fraction = fraction;
    }
}
