/*
 * Carries an expression node together with a nullable Boolean flag.
 */
package algebra;

public class ExpressionFlag {
	public MathNode expression;
	public Boolean flag;

	public ExpressionFlag(MathNode expression, Boolean flag) {
		this.expression = expression;
		this.flag = flag;
	}
}
