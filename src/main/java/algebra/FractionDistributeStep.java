/*
 * Moves minus signs out of a division's denominators into its numerator. Each denominator that is
 * negative, or is a ⋅ product whose first factor is negative, loses that sign while operand 0 is
 * negated. The change flag in acc.values[0] is ORed with whether anything moved, and the edited
 * node is returned only in that case.
 */
package algebra;

public final class FractionDistributeStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) {
        OperatorNode dst;
        boolean changed = ((Boolean) acc.values[0]).booleanValue();
        if (root instanceof OperatorNode) {
            OperatorNode op = (OperatorNode) root;
            OperatorNode clone = null;
            boolean mutated = false;
            if (op != null) {
                // Edits are made on a node built from a node built from root; when nothing moves,
                // root itself is returned.
                dst = new OperatorNode(op);
            } else {
                dst = null;
            }
            OperatorNode fraction = dst == null ? null : new OperatorNode(dst);
            if (fraction.operands.size() >= 2 && fraction.operator.equals("÷")) {
                for (int i = 1; i < fraction.operands.size(); i++) {
                    // Operand 0 is negated once per moved sign, so with two negative denominators
                    // it is negated twice.
                    if (Messages.isNegative(fraction.operands.get(i))) {
                        mutated = true;
                        fraction.operands.set(i, Messages.setNegative(fraction.operands.get(i), false));
                        fraction.operands.set(0, Messages.negate(fraction.operands.get(0)));
                    } else if ((fraction.operands.get(i) instanceof OperatorNode) && ((OperatorNode) fraction.operands.get(i)).operator.equals("⋅") && Messages.isNegative(((OperatorNode) fraction.operands.get(i)).operands.get(0))) {
                        mutated = true;
                        ((OperatorNode) fraction.operands.get(i)).operands.set(0, Messages.setNegative(((OperatorNode) fraction.operands.get(i)).operands.get(0), false));
                        fraction.operands.set(0, Messages.negate(fraction.operands.get(0)));
                        fraction.operands.set(i, (OperatorNode) fraction.operands.get(i));
                    } else {
                        continue;
                    }
                    // Only denominators whose sign was moved get colored; the rest skip this step
                    // through continue.
                    fraction.operands.get(i).setColor();
                }
            }
            if (mutated) {
                clone = fraction;
            }
            OperatorNode fraction2 = clone;
            acc.values[0] = Boolean.valueOf(changed || fraction2 != null);
            return new Pair<>(acc, fraction2 != null ? fraction2 : root);
        }
        acc.values[0] = Boolean.valueOf(changed);
        return new Pair<>(acc, root);
    }
}
