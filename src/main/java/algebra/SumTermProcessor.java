/*
 * Splits a "+" node that sits in a numerator or denominator sum with Messages.extractSumParts and
 * records the produced steps once. ValueArray slots: 0 finished flag, 1 the term before the
 * change, 2 the step list, 3 the DivisionMode in effect. After the first hit, finished makes every
 * later call pass its term through.
 */
package algebra;

import java.util.ArrayList;

public final class SumTermProcessor implements Processor {
    public SumTermProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        Boolean finished = (Boolean) in.values[0];
        MathNode topLevelTerm = (MathNode) in.values[1];
        ArrayList<OutputItem> output = (ArrayList<OutputItem>) in.values[2];
        DivisionMode currentMode = (DivisionMode) in.values[3];
        if (finished) {
            in.values[0] = finished;
            in.values[1] = topLevelTerm;
            in.values[2] = output;
            in.values[3] = currentMode;
            return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) term);
        }
        // Only an OperatorNode with "+" under NumeratorSum or DenominatorSum qualifies; an empty
        // terms list from extractSumParts counts as no change.
        if (term instanceof OperatorNode && ((OperatorNode) term).operator.equals("+")
                && (mode == DivisionMode.NumeratorSum || mode == DivisionMode.DenominatorSum)) {
            SumParts temp = Messages.extractSumParts(term, true, false, false);
            if (temp.terms.size() > 0) {
                // The copy kept in slot 1 preserves the node as it was, while the node returned is
                // temp.lower.
                MathNode original = term.copy();
                output.addAll(temp.terms);
                finished = true;
                in.values[0] = finished;
                in.values[1] = original;
                in.values[2] = output;
                in.values[3] = mode;
                return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) temp.lower);
            }
        }
        in.values[0] = finished;
        in.values[1] = topLevelTerm;
        in.values[2] = output;
        in.values[3] = currentMode;
        return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) term);
    }
}
