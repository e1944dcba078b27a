/*
 * Adds two same-sized matrices found in one sum and records that as a single explained step. Slot
 * 0 of the ValueArray is the list of output steps and slot 1 a finished flag. Once finished is
 * true, every later call returns its term untouched, so at most one addition is recorded per
 * ValueArray. The term is copied, uncoloured and flattened into summands. The first MatrixNode and
 * the next matching one are merged cell by cell into "+" OperatorNodes, and the summands are
 * joined back with "+".
 */
package algebra;

import java.util.ArrayList;

public final class MatrixSumProcessor implements Processor {
    public MatrixSumProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) {
        ArrayList<OutputItem> items = (ArrayList<OutputItem>) in.values[0];
        Boolean finished = (Boolean) in.values[1];
        if (finished) {
            in.values[0] = items;
            in.values[1] = finished;
            return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) term);
        }
        // Works on an uncoloured copy so the incoming term is not altered; the returned term is
        // built from this copy.
        MathNode topLevel = term.copy();
        topLevel.clearColor();
        ArrayList<MathNode> operands = Messages.flattenSum(topLevel);
        int opIndex = -1;
        MatrixNode value = null;
        // The first matrix is removed and its position kept in opIndex, so the merged matrix can
        // be put back in the same place.
        for (int i = 0; i < operands.size(); i++) {
            if (operands.get(i) instanceof MatrixNode) {
                opIndex = i;
                value = (MatrixNode) operands.get(i);
                operands.remove(i);
                break;
            }
        }
        StepAndTerm mathStep;
        if (opIndex != -1) {
            // Look for a second matrix of the same dimensions to add to the first one
            int index = -1;
            MatrixNode substitution = null;
            // After the removal, index opIndex holds the summand that followed the first matrix,
            // so only later summands are searched. A partner must agree on both getDimensions
            // values.
            for (int i = opIndex; i < operands.size(); i++) {
                if (operands.get(i) instanceof MatrixNode) {
                    MatrixNode temp = (MatrixNode) operands.get(i);
                    if (temp.getDimensions().first.longValue() == value.getDimensions().first.longValue()
                            && temp.getDimensions().second.longValue() == value.getDimensions().second.longValue()) {
                        index = i;
                        substitution = temp;
                        operands.remove(i);
                        break;
                    }
                }
            }
            if (index != -1) {
                ArrayList<ArrayList<MathNode>> rows = Lists.listOf(new ArrayList[0]);
                // The outer loop runs over the second dimension and the inner over the first, so
                // each list holds the sums for one fixed j; dimensions (2, 3) give three lists of
                // two sums. A negative matrix has its sign pushed into each cell with
                // Messages.negate, because the new matrix is created non-negative.
                for (int j = 0; j < value.getDimensions().second; j++) {
                    ArrayList<MathNode> sum = Lists.listOf(new MathNode[0]);
                    for (int i = 0; i < value.getDimensions().first; i++) {
                        sum.add(new OperatorNode(
                                false, "+", Lists.listOf(
                                        value.negative ? Messages.negate(value.getCell(i, j)) : value.getCell(i, j),
                                        substitution.negative ?
                                                Messages.negate(substitution.getCell(Integer.valueOf(i), Integer.valueOf(j))) :
                                                substitution.getCell(Integer.valueOf(i), Integer.valueOf(j))),
                                true));
                    }
                    rows.add(sum);
                }

                operands.add(opIndex, new MatrixNode(
                        false, rows, false, false));
                MathNode next = Messages.joinOperands(operands, "+");
                // The noun depends on isColumnVector; the title and padding texts depend on
                // whether the second matrix is negative.
                String noun = Messages.translate(value.isColumnVector() ? "linearalgebra_9" : "linearalgebra_10");
                String title = substitution.negative ?
                    Messages.translateFormat("linearalgebra_11_general_81", new String[] {noun}) :
                    Messages.translateFormat("linearalgebra_13_general_81", new String[] {noun});
                StepType stepType = StepType.Text;
                String leftPadding = substitution.negative ?
                    Messages.translateFormat("linearalgebra_15", new String[] {noun}) :
                    Messages.translateFormat("linearalgebra_16", new String[] {noun});
                OutputItem result = new OutputItem(
                        title, next, stepType, "=", leftPadding, true);
                mathStep = new StepAndTerm(result, next);
            } else {
                // Without a second matrix of matching size, no step is made and finished stays
                // false.
                mathStep = new StepAndTerm(null, term);
            }
        } else {
            // A sum with no matrix at all also leaves the term unchanged and finished false.
            mathStep = new StepAndTerm(null, term);
        }
        // Only a produced step sets finished, appends to the shared list and swaps in the
        // rewritten sum.
        if (mathStep.step != null) {
            finished = true;
            items.add(mathStep.step);
            in.values[0] = items;
            in.values[1] = finished;
            return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) mathStep.term);
        }
        in.values[0] = items;
        in.values[1] = finished;
        return new Pair<ValueArray, MathNode>((ValueArray) in, (MathNode) term);
    }
}
