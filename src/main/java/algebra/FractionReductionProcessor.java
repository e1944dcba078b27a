package algebra;

import java.util.ArrayList;

/**
 * Cancels the common factors of each fraction. State: whether one was reduced, the last
 * reduction (the new fraction and the cancelled factor), the list of (fraction, factor) pairs for
 * the step text, and the variable.
 */
public final class FractionReductionProcessor implements Processor {

    @Override
    @SuppressWarnings("unchecked")
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        if (MathUtils.isOperator(term, "÷", 2, false)) {
            // values[3] holds the variable the reduction works with.
            ExpressionPair2 reduction = Simplifier.simplifyDivision((OperatorNode) term, (SymbolNode) in.values[3]);
            // A null first means nothing could be cancelled, so the fraction is kept as it is.
            if (reduction.first != null) {
                ((ArrayList<NodePair>) in.values[2]).add(new NodePair(term.copy(), reduction.second));
                in.values[0] = true;
                in.values[1] = reduction;
                // The reduced fraction is normalized before it replaces the term.
                MathNode reduced = Messages.normalize(reduction.first);
                reduced.setColor();
                return new Pair<>(in, reduced);
            }
        }
        return new Pair<>(in, term);
    }
}
