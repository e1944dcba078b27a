/*
 * Turns a trigonometric or inverse trigonometric call into a numeric term when its value is
 * finite. process applies step only to FunctionCall nodes and ORs the resulting flag into
 * acc.values[0].
 */
package algebra;

public final class TrigInverseStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        boolean changed = ((Boolean) acc.values[0]).booleanValue();
        FlaggedNode data = root instanceof FunctionCall ? step((FunctionCall) root) : new FlaggedNode(false, root);
        acc.values[0] = Boolean.valueOf(data.flag.booleanValue() || changed);
        return new Pair<>(acc, data.node);
    }

    public FlaggedNode step(FunctionCall node) throws CalculationException {
        boolean yes = node.functionName.equals("sin") || node.functionName.equals("cos") || node.functionName.equals("tan");
        // Only sin, cos, tan, asin, acos and atan are handled; any other function is returned
        // unchanged.
        if (!(yes || node.functionName.equals("asin") || node.functionName.equals("acos") || node.functionName.equals("atan"))) {
            return new FlaggedNode(false, node);
        }
        ExpressionDoubleFlag data = node.toTerm(true);
        // With no value from toTerm, the call node is kept.
        if (data.value == null) {
            return new FlaggedNode(false, node);
        }
        data.expression.setColor();
        // Coloring happens before this check, but a NaN or infinite value still returns the
        // original node with a false flag.
        if (MathUtils.isFinite(data.value)) {
            return new FlaggedNode(true, data.expression);
        }
        return new FlaggedNode(false, node);
    }
}
