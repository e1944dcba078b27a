package algebra;

/**
 * Writes the signs of each fraction into its numerator, a/(-b) = -a/b. State: whether a fraction
 * changed, and the variable.
 */
public final class FractionCleanupProcessor implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        // Only a division with at least two operands is looked at; any other node is returned
        // unchanged.
        if (MathUtils.isOperator(term, "÷", -1, false) && ((OperatorNode) term).operands.size() >= 2) {
            OperatorResult signs = Messages.analyzeOperator((OperatorNode) term, false);
            if (signs.valid) {
                // The state array is changed in place and returned, so the walk sees the flag.
                in.values[0] = true;
                signs.operator.setColor();
                return new Pair<>(in, signs.operator);
            }
        }
        return new Pair<>(in, term);
    }
}
