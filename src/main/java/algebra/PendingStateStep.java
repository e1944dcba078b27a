/*
 * Prepares determinant steps for a vertical MatrixNode, once per pass. It runs
 * ExpressionSteps.determinantSteps on a copy. When that yields keys, it sets the change flag in
 * acc.values[1], stores the key list in values[2] and the resulting term in values[3], and returns
 * that term, or root when the term is null. A true flag or any other node leaves acc and the tree
 * as they were.
 */
package algebra;

import java.util.ArrayList;

public final class PendingStateStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        ArrayList<OutputItem> steps = (ArrayList) acc.values[0];
        boolean changed = ((Boolean) acc.values[1]).booleanValue();
        ArrayList<OutputItem> pendingSteps = (ArrayList) acc.values[2];
        MathNode pendingTerm = (MathNode) acc.values[3];
        if (changed) {
            return new Pair<>(acc, root);
        }
        if ((root instanceof MatrixNode) && ((MatrixNode) root).vertical) {
            ItemTermState data = ExpressionSteps.determinantSteps(((MatrixNode) root).copy(), false);
            if (data.keyList.size() > 0) {
                acc.values[0] = steps;
                acc.values[1] = true;
                acc.values[2] = data.keyList;
                acc.values[3] = data.term;
                MathNode term = data.term;
                if (term == null) {
                    term = root;
                }
                return new Pair<>(acc, term);
            }
        }
        return new Pair<>(acc, root);
    }
}
