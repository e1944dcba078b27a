/*
 * Flattens one level of nesting in an operator node whose children use the same operator, so a sum
 * of sums becomes a single sum with all terms in order. Division and power nodes are left alone,
 * and a subtraction node raises MinusFound. The accumulator is passed through unchanged.
 */
package algebra;

import java.util.ArrayList;

public final class FlattenAssociativeStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        if ((root instanceof OperatorNode) && ((OperatorNode) root).operands.size() >= 2 && !((OperatorNode) root).operator.equals("÷") && !((OperatorNode) root).operator.equals("^")) {
            ArrayList<MathNode> operands = Lists.arrayListOf(new MathNode[0]);
            boolean flagged = false;
            if (((OperatorNode) root).operator.equals("-")) {
                throw new CalculationException(ErrorCode.MinusFound);
            }
            String operator = ((OperatorNode) root).operator;
            // Walks children from last to first and prepends each one, so the original order is
            // kept: +(a, +(b, c), d) gives [a, b, c, d].
            int i = ((OperatorNode) root).operands.size() - 1;
            while (true) {
                int i2 = i;
                if (i2 < 0) {
                    break;
                }
                // Derivative or integral children are kept whole. Since ^ and ÷ are already
                // excluded, the list check only stops ± nodes from merging. Grandchildren are not
                // flattened in this pass.
                if (!((OperatorNode) root).operands.get(i2).derivative && !((OperatorNode) root).operands.get(i2).integral && (((OperatorNode) root).operands.get(i2) instanceof OperatorNode) && ((OperatorNode) ((OperatorNode) root).operands.get(i2)).operator.equals(operator) && !Lists.arrayListOf(new String[]{"^", "÷", "±"}).contains(operator)) {
                    flagged = true;
                    OperatorNode fraction = (OperatorNode) ((OperatorNode) root).operands.get(i2);
                    // A colored child passes its color to each spliced operand, because the child
                    // node itself disappears.
                    if (fraction.colored) {
                        for (int x = 0; x < fraction.operands.size(); x++) {
                            fraction.operands.get(x).setColor();
                        }
                    }
                    operands.addAll(0, fraction.operands);
                } else {
                    operands.add(0, ((OperatorNode) root).operands.get(i2));
                }
                i = i2 - 1;
            }
            // A new node is built only when something was spliced; it copies the root's sign,
            // derivative, integral and variable fields.
            if (flagged) {
                OperatorNode expression = new OperatorNode(Boolean.valueOf(((OperatorNode) root).negative), operator, operands, false);
                expression.derivative = ((OperatorNode) root).derivative;
                expression.integral = ((OperatorNode) root).integral;
                expression.variable = ((OperatorNode) root).variable;
                root = expression;
            }
        }
        return new Pair<>(acc, root);
    }
}
