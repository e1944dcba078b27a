/*
 * Holds two expression nodes, stored as left and right.
 */
package algebra;

public class ExpressionPair {
	public MathNode left;
	public MathNode right;

	public ExpressionPair(MathNode a, MathNode b) {
		this.left = a;
		this.right = b;
	}
}
