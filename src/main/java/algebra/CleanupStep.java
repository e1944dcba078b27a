/*
 * Replaces the tree with ExpressionSteps.simplifyProduct of it and hands the accumulator back
 * untouched, so no change flag is recorded.
 */
package algebra;

public final class CleanupStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) {
        MathNode simplifyProduct = ExpressionSteps.simplifyProduct(root);
        return new Pair<>(acc, simplifyProduct);
    }
}
