/*
 * Decides linearity from the shape of the tree. isLinear first asks that the term contain the
 * variable at all, then lets atMostLinear walk the tree. atMostLinear lets every subtree without
 * the variable through as a constant. Where the variable does appear, it checks how: in sums,
 * products, quotients, powers and terms.
 */
package algebra;

/**
 * Whether a term is linear in a variable.
 */
public class PolynomialAnalyzer {

    /**
     * Whether the term has the form a⋅x+b, with a and b free of the variable x and a not zero.
     */
    public static Boolean isLinear(MathNode node, SymbolNode variable) throws CalculationException {
        // A null variable gives false before any call is made on it. A term without the variable,
        // such as 5, passes atMostLinear but fails the first test, which is what keeps a from
        // being 0.
        return variable != null && node.differentiate(variable, false).flag && atMostLinear(node, variable);
    }

    private static boolean atMostLinear(MathNode node, SymbolNode variable) {
        // As used throughout this class, the flag of differentiate tells whether the subtree
        // contains the variable; any subtree without it is accepted as a constant part.
        if (!node.differentiate(variable, false).flag) return true;
        if (node instanceof SymbolNode) return true;
        if (node instanceof ParenthesisNode) return atMostLinear(((ParenthesisNode) node).inner, variable);
        if (node instanceof SubtermNode) {
            SubtermNode term = (SubtermNode) node;
            boolean prefixFree = !term.hasPrefix() || !term.prefix.differentiate(variable, false).flag;
            boolean exponentOne = !term.hasExponent() || Simplifier2.isPositiveOne(term.exponent);
            // The base must be exactly the variable: 3x passes, x² fails on its exponent, and a
            // prefix that itself holds the variable fails as well.
            return prefixFree && exponentOne && term.base.matches(new SymbolNode(false, variable.name));
        }
        if (node instanceof OperatorNode) {
            OperatorNode operation = (OperatorNode) node;
            switch (operation.operator) {
                case "+":
                    for (MathNode operand : operation.operands) {
                        if (!atMostLinear(operand, variable)) return false;
                    }
                    return true;
                case "⋅":
                    int dependent = 0;
                    for (MathNode operand : operation.operands) {
                        if (operand.differentiate(variable, false).flag) {
                            dependent++;
                            if (!atMostLinear(operand, variable)) return false;
                        }
                    }
                    // Only one factor may hold the variable, and that factor must itself be at
                    // most linear: x⋅y⋅3 passes, x⋅x fails with a count of 2.
                    return dependent <= 1;
                // Only the first operand may hold the variable: x/2 passes, while 2/x fails
                // because a later operand contains it.
                case "÷":
                    for (int i = 1; i < operation.operands.size(); i++) {
                        if (operation.operands.get(i).differentiate(variable, false).flag) return false;
                    }
                    return atMostLinear(operation.operands.get(0), variable);
                case "^":
                    // A power passes only when its exponent is the literal 1, so (x)^1 passes and
                    // x^2 fails; any operator other than these four fails.
                    return Simplifier2.isPositiveOne(operation.operands.get(1)) && atMostLinear(operation.operands.get(0), variable);
                default:
                    return false;
            }
        }
        return false;
    }
}
