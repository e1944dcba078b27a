package algebra;

/**
 * Sign tests on the factors of a product.
 */
public class Nodes {

    /**
     * Whether the node is written with a leading minus.
     */
    public static Boolean isMinusNode(MathNode node) {
        // The whole sign test is Messages.isNegative; this only forwards the node.
        return Messages.isNegative(node);
    }

    /**
     * The node multiplied by -1: its sign (or that of its first factor) flipped.
     */
    public static MathNode getMultiplyOneNode(MathNode node) {
        return Messages.negate(node);
    }
}
