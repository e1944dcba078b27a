package algebra;

/**
 * Sign tests on the factors of a product.
 */
public class Nodes {

    /**
     * Whether the node is written with a leading minus.
     */
    public static Boolean isMinusNode(MathNode node) {
        return Messages.isNegative(node);
    }

    /**
     * The product without its factors 1 and -1 (a -1 flips the sign of the rest); a product of a
     * single factor is that factor.
     */
    public static MathNode getMultiplyOneNode(MathNode node) {
        if (!Messages.isProduct(node)) return node;
        OperatorNode product = (OperatorNode) node.copy();
        boolean negative = false;
        for (int i = product.operands.size() - 1; i >= 0 && product.operands.size() > 1; i--) {
            MathNode factor = Messages.unwrap(product.operands.get(i));
            if (factor instanceof NumberNode && ((NumberNode) factor).value == 1.0) {
                negative ^= factor.negative;
                product.operands.remove(i);
            }
        }
        MathNode result = product.operands.size() == 1 ? product.operands.get(0) : product;
        return negative ? Messages.negate(result) : result;
    }
}
