/*
 * Clears slot 0 of the argument array in two cases. The first is when a visited node's derivative
 * or integral flag differs from the negative or positive field set at construction. The second is
 * when the node is an "int" parameter function. It never sets the flag to true and returns each
 * node unchanged.
 */
package algebra;

public final class ParityMatchVisitor implements Processor {
    public final Boolean negative, positive;

    public ParityMatchVisitor(Boolean left, Boolean right) {
        negative = left;
        positive = right;
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode divisionMode, ValueArray arg) {
        Boolean doesApply = (Boolean) arg.values[0];

        if ((current.derivative != negative || current.integral != positive)) doesApply = false;

        if (current instanceof ParameterFunctionNode) {
            ParameterFunctionNode parameter = (ParameterFunctionNode) current;
            if (parameter.functionName.equals("int")) {
                doesApply = false;
            }
        }

        arg.values[0] = doesApply;
        return new Pair<>(arg, current);
    }
}
