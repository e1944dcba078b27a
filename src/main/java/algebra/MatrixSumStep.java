/*
 * Carries out one matrix-by-matrix multiplication inside a ⋅ product per pass. process hands the
 * product's operand list to analyze. analyze finds the first compatible matrix pair, replaces it
 * with a matrix of sums of products and builds the explanation row. The accumulator holds the
 * output list at values[0] and a change flag at values[1]; a true flag makes later calls return
 * the tree unchanged.
 */
package algebra;

import java.util.ArrayList;

public final class MatrixSumStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) {
        ArrayList<OutputItem> steps = (ArrayList) acc.values[0];
        boolean changed = ((Boolean) acc.values[1]).booleanValue();
        if (changed) {
            acc.values[0] = steps;
            acc.values[1] = Boolean.valueOf(changed);
            return new Pair<>(acc, root);
        }
        ArrayList<MathNode> factors = Lists.arrayListOf(new MathNode[0]);
        // clearColor and the later edits in analyze act on root's own operand list, not on a copy.
        if ((root instanceof OperatorNode) && ((OperatorNode) root).operator.equals("⋅") && ((OperatorNode) root).operands.size() >= 2) {
            ((OperatorNode) root).clearColor();
            factors = ((OperatorNode) root).operands;
        }
        StepAndTerm data = factors.size() == 0 ? new StepAndTerm(null, root) : analyze(factors, root);
        if (data.step != null) {
            steps.add(data.step);
            acc.values[0] = steps;
            acc.values[1] = true;
            return new Pair<>(acc, data.term);
        }
        acc.values[0] = steps;
        acc.values[1] = Boolean.valueOf(changed);
        return new Pair<>(acc, root);
    }

    /**
     * Returns a step only when a pair is found; otherwise factors is left as it was.
     */
    StepAndTerm analyze(ArrayList<MathNode> oldFactors, MathNode node) {
        MatrixNode mx = null;
        MatrixNode mx2 = null;
        int index1 = -1;
        int index2 = -1;
        ArrayList<MathNode> factors = oldFactors;
        // first matrix pair where the left column count equals the right row count
        search:
        for (int i = 0; i < factors.size(); i++) {
            if (factors.get(i) instanceof MatrixNode) {
                mx = (MatrixNode) factors.get(i);
                for (int j = i + 1; j < factors.size(); j++) {
                    if (factors.get(j) instanceof MatrixNode) {
                        MatrixNode mxB = (MatrixNode) factors.get(j);
                        // Pairs are tried left to right, each matrix against every matrix after
                        // it, so the two need not be adjacent.
                        if (mx.getDimensions().first.equals(mxB.getDimensions().second)) {
                            mx2 = mxB;
                            index1 = i;
                            index2 = j;
                            // j is removed before i because j is larger; removing i first would
                            // shift the right matrix to j - 1.
                            factors.remove(j);
                            factors.remove(i);
                            break search;
                        }
                    }
                }
            }
        }
        if (index1 == -1 || index2 == -1) {
            return new StepAndTerm(null, node);
        }
        ArrayList<ArrayList<MathNode>> products = Lists.arrayListOf(new ArrayList[0]);
        // Entry (i2, j2) is the sum over k of mx(k, i2)⋅mx2(j2, k), using getElement's argument
        // order. For mx with dimensions (3, 2) and mx2 with (2, 3), the result has 2 rows of 2
        // entries, each a sum of 3 products.
        for (int i2 = 0; i2 < mx.getDimensions().second.intValue(); i2++) {
            ArrayList<MathNode> rows = Lists.arrayListOf(new MathNode[0]);
            for (int j2 = 0; j2 < mx2.getDimensions().first.intValue(); j2++) {
                ArrayList<MathNode> sums = Lists.arrayListOf(new MathNode[0]);
                for (int k = 0; k < mx.getDimensions().first.intValue(); k++) {
                    // A negative matrix passes its sign into each of its elements before
                    // multiplying, since the new matrix is built without a negative flag.
                    sums.add(new OperatorNode(false, "⋅", Lists.arrayListOf(mx.negative ? Messages.negate(mx.getElement(Integer.valueOf(k), Integer.valueOf(i2), "⋅")) : mx.getElement(Integer.valueOf(k), Integer.valueOf(i2), "⋅"), mx2.negative ? Messages.negate(mx2.getElement(Integer.valueOf(j2), Integer.valueOf(k), "⋅")) : mx2.getElement(Integer.valueOf(j2), Integer.valueOf(k), "⋅")), true));
                }
                rows.add(Messages.joinOperands(sums, "+"));
            }
            products.add(rows);
        }
        // The product takes the left matrix's position, because index1 is always below index2.
        factors.add(Math.min(index1, index2), new MatrixNode(false, products, false, false));
        MathNode resultTerm = factors.size() == 1 ? factors.get(0) : new OperatorNode(false, "⋅", factors, false);
        // One message key is used when either matrix is a column vector, and the other key
        // otherwise.
        String nounA = Messages.getString((mx.isColumnVector().booleanValue() || mx2.isColumnVector().booleanValue()) ? "linearalgebra_35" : "linearalgebra_36");
        String title = Messages.formatString("linearalgebra_37_linearalgebra_38", new String[]{nounA});
        StepType type = StepType.Text;
        String text = Messages.formatString("linearalgebra_39", new String[]{nounA});
        OutputItem step = new OutputItem(title, resultTerm, type, "=", text, true);
        return new StepAndTerm(step, resultTerm);
    }
}
