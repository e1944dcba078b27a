package algebra;

/**
 * Takes one sign of each ± apart: the first pass writes a ± b as a + b, the second as a - b (±b
 * as b and -b). State: the ± node last taken apart, whether this pass gave a value of its own,
 * and the pass (0 or 1). A ± of 0 gives no second value.
 */
public final class PlusMinusRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        if (!(term instanceof OperatorNode) || !((OperatorNode) term).operator.equals("±")) {
            return new Pair<>(in, term);
        }
        OperatorNode choice = (OperatorNode) term;
        // Slot 2 picks the pass: 1 takes the minus side, any other value the plus side.
        boolean minus = ((Integer) in.values[2]) == 1;
        MathNode last = choice.operands.get(choice.operands.size() - 1);
        MathNode signed = minus ? Messages.negate(last) : last.copy();
        in.values[0] = term.copy();
        // Slot 1 is false only on the minus pass of a ± of 0, where -0 would repeat the plus
        // value.
        in.values[1] = !minus || !Simplifier2.isZero(last);
        // A unary ±b has no left operand, so the signed operand stands alone.
        if (choice.operands.size() == 1) {
            return new Pair<>(in, signed);
        }
        return new Pair<>(in, new OperatorNode(choice.negative, "+", Lists.listOf(choice.operands.get(0).copy(), signed), false));
    }
}
