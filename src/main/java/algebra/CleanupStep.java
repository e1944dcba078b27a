package algebra;

/**
 * Simplifies products and leaves the accumulator untouched.
 */
public final class CleanupStep implements Processor {

    @Override // algebra.Processor
    public Result<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) {
        MathNode simplifyProduct = ExpressionSteps.simplifyProduct(root);
        return new Result<>(acc, simplifyProduct);
    }
}
