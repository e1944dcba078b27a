/*
 * Turns a matrix raised to negative one into the explanation steps from
 * ExpressionSteps.inverseSteps. The ValueArray holds the step list in slot 0, a finished flag in
 * slot 1 and a hasFraction flag in slot 2. After a call that records steps, every later call
 * passes its term through unchanged.
 */
package algebra;

import app.helpers.TextBuilders;
import java.util.ArrayList;

public final class PowerTermProcessor implements Processor {
    public PowerTermProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        ArrayList<OutputItem> items = (ArrayList<OutputItem>)in.values[0];
        Boolean finished = (Boolean)in.values[1];
        Boolean hasFraction = (Boolean)in.values[2];
        if (finished) {
            in.values[0] = items;
            in.values[1] = finished;
            in.values[2] = hasFraction;
            return new Pair<ValueArray, MathNode>((ValueArray)in, (MathNode)term);
        }
        if (term instanceof OperatorNode) {
            // Works on a copy so inverseSteps never sees the caller's node. The test needs
            // operator "^", exactly two operands, the operand picked by getAtReverseOffset with
            // offset 1 being negative one, and a MatrixNode as operand 0.
            OperatorNode temp = (OperatorNode)term.copy();
            if (temp.operator.equals("^") && temp.operands.size() == 2
                    && Simplifier2.isNegativeOne(TextBuilders.getAtReverseOffset(temp.operands, 1))
                    && temp.operands.get(0) instanceof MatrixNode) {
                ExpressionListFlag result = ExpressionSteps.inverseSteps(temp.operands.get(0), false);
                // hasFraction is set from the result's flag even when no steps come back, and
                // nothing clears it.
                if (result.flag) {
                    hasFraction = true;
                }
                // An empty step list counts as no change: the original term is returned and
                // finished stays false.
                if (result.steps.size() > 0) {
                    finished = true;
                    items.addAll(result.steps);
                    in.values[0] = items;
                    in.values[1] = finished;
                    in.values[2] = hasFraction;
                    return new Pair<ValueArray, MathNode>((ValueArray)in, (MathNode)result.expression);
                }
            }
        }
        in.values[0] = items;
        in.values[1] = finished;
        in.values[2] = hasFraction;
        return new Pair<ValueArray, MathNode>((ValueArray)in, (MathNode)term);
    }
}
