/*
 * Multiplies the scalar factors of a ⋅ product into a matrix, once per pass. process works on a
 * copy of the tree, and det takes the first matrix factor, folds every non-matrix factor into each
 * of its entries and builds the explanation row. The accumulator holds the output list at
 * values[0] and a change flag at values[1]. Once the flag is true, later calls return the tree
 * untouched.
 */
package algebra;

import java.util.ArrayList;

public final class MatrixProductStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) {
        ArrayList<OutputItem> steps = (ArrayList) acc.values[0];
        boolean changed = ((Boolean) acc.values[1]).booleanValue();
        if (changed) {
            acc.values[0] = steps;
            acc.values[1] = Boolean.valueOf(changed);
            return new Pair<>(acc, root);
        }
        // The copy lets det remove factors freely; if no step results, the original root is
        // returned rather than the edited copy.
        MathNode root2 = root.copy();
        ArrayList<MathNode> factors = Lists.arrayListOf(new MathNode[0]);
        if ((root2 instanceof OperatorNode) && ((OperatorNode) root2).operator.equals("⋅") && ((OperatorNode) root2).operands.size() >= 2) {
            ((OperatorNode) root2).clearColor();
            factors = ((OperatorNode) root2).operands;
        }
        // A root that is not a product leaves factors empty and skips det.
        StepAndTerm data = factors.size() == 0 ? new StepAndTerm(null, root2) : det(factors, root2);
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
     * Returns a step only when the product has at least one matrix and at least one non-matrix
     * factor. The children list is changed in place.
     */
    StepAndTerm det(ArrayList<MathNode> children, MathNode root) {
        MatrixNode mx = null;
        int index1 = -1;
        int i = 0;
        while (true) {
            if (i < children.size()) {
                if (!(children.get(i) instanceof MatrixNode)) {
                    i++;
                } else {
                    mx = (MatrixNode) children.get(i);
                    children.remove(i);
                    index1 = i;
                    break;
                }
            } else {
                break;
            }
        }
        if (index1 == -1) {
            return new StepAndTerm(null, root);
        }
        ArrayList<MathNode> others = Lists.arrayListOf(new MathNode[0]);
        int i2 = 0;
        // i2 only advances past matrices, because removing an element shifts the next one into
        // index i2.
        while (i2 < children.size()) {
            if (!(children.get(i2) instanceof MatrixNode)) {
                others.add(children.get(i2));
                children.remove(i2);
            } else {
                i2++;
            }
        }
        if (others.size() == 0) {
            return new StepAndTerm(null, root);
        }
        ArrayList<ArrayList<MathNode>> elements = Lists.arrayListOf(new ArrayList[0]);
        // Each new entry is a ⋅ node of the old entry followed by all scalar factors. For 2⋅A⋅x,
        // every entry of A becomes entry⋅2⋅x, and the result is that matrix alone since no other
        // matrices remain.
        for (int i3 = 0; i3 < mx.getDimensions().second.intValue(); i3++) {
            ArrayList<MathNode> row = Lists.arrayListOf(new MathNode[0]);
            for (int j = 0; j < mx.getDimensions().first.intValue(); j++) {
                ArrayList<MathNode> expressions = Lists.arrayListOf(new MathNode[0]);
                expressions.add(mx.getElement(Integer.valueOf(j), Integer.valueOf(i3), "⋅"));
                expressions.addAll(others);
                row.add(new OperatorNode(false, "⋅", expressions, false));
            }
            elements.add(row);
        }
        // The scaled matrix goes to the front, ahead of any other matrices left in children.
        children.add(0, new MatrixNode(false, elements, false, false));
        MathNode resultTerm = children.size() == 1 ? children.get(0) : new OperatorNode(false, "⋅", children, false);
        String nounA = Messages.getString("linearalgebra_28");
        String nounAPlural = Messages.getString("linearalgebra_29");
        String nounB = Messages.getString("linearalgebra_32");
        String nounBPlural = Messages.getString("linearalgebra_33");
        // Plural nouns are chosen whenever the number of scalar factors is not exactly one.
        String title = Messages.formatString("linearalgebra_27_general_81", new String[]{others.size() != 1 ? nounAPlural : nounA});
        StepType type = StepType.Text;
        String text = Messages.formatString("linearalgebra_31_linearalgebra_34", new String[]{others.size() != 1 ? nounBPlural : nounB});
        OutputItem step = new OutputItem(title, resultTerm, type, "=", text, true);
        return new StepAndTerm(step, resultTerm);
    }
}
