/*
 * Rewrites a division node that has at least two operands. Messages.analyzeOperator inspects it
 * and, when the result is valid, Messages.normalize produces the replacement. Any other node, or
 * an invalid analysis, is returned as is.
 */
package algebra;

public final class DivisionRewriteStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        if ((root instanceof OperatorNode) && ((OperatorNode) root).operands.size() >= 2 && ((OperatorNode) root).operator.equals("÷")) {
            OperatorResult data = Messages.analyzeOperator((OperatorNode) root, false);
            if (data.valid) {
                try {
                    MathNode f = Messages.normalize(data.operator, true);
                    return new Pair<>(acc, f);
                } catch (CalculationException e) {
                    throw new CalculationException(ErrorCode.MinusFound);
                }
            }
        }
        return new Pair<>(acc, root);
    }
}
