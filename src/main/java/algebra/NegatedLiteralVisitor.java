/*
 * Sets slot 0 of the argument array to true, and never back to false, for one kind of visited
 * node. That node is a "!" function call whose argument is a ConstantNode, or a NumberNode that is
 * not a non-negative whole number. Every node is returned unchanged.
 */
package algebra;

public final class NegatedLiteralVisitor implements Processor {
    @Override
    public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode divisionMode, ValueArray arg) {
        Boolean isNegated = (Boolean) arg.values[0];
        Boolean matches;
        if (current instanceof FunctionCall) {
            FunctionCall function = (FunctionCall) current;
            if (function.functionName.equals("!")) {
                MathNode argument = function.argument;
                if (argument instanceof NumberNode) {
                    NumberNode number = (NumberNode) argument;
                    // factorial of a number that is not a non-negative integer
                    matches = !(MathUtils.isFinite(number.value) && !(number.value < 0)
                            && number.value == Math.floor(number.value));
                } else {
                    matches = argument instanceof ConstantNode;
                }
            } else {
                matches = false;
            }
        } else {
            matches = false;
        }
        arg.values[0] = matches ? true : isNegated;
        return new Pair<>(arg, current);
    }
}
