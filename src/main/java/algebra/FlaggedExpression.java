/*
 * Pairs a Boolean flag with an expression node, which may be null.
 */
package algebra;

public class FlaggedExpression {
	public Boolean flag;
	public MathNode expression;

	public FlaggedExpression(Boolean flag, MathNode expression) {
		this.flag = flag;
		this.expression = expression;
	}
}
