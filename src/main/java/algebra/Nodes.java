package algebra;

/**
 * Sign tests on the factors of a product (#5).
 */
public class Nodes {

    public static Boolean isMinusNode(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }

    public static MathNode getMultiplyOneNode(MathNode node) {
        throw new UnsupportedOperationException("#5");
    }
}
