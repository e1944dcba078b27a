package algebra;

/**
 * A rewrite rule of the simplifier (#5).
 */
public final class FractionCleanupProcessor implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        throw new UnsupportedOperationException("#5");
    }
}
