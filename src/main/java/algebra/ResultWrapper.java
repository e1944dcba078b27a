/*
 * Wraps a single MathNode value, taken from the constructor's right argument.
 */
package algebra;

public class ResultWrapper {
    public MathNode value;

    public ResultWrapper(Boolean r, MathNode left, MathNode right) {
        this.value = right;
    }
}
