/*
 * Pairs an expression node with a symbol node as one value.
 */
package algebra;

public class ExpressionContext {
	public MathNode expression;
	public SymbolNode context;

	public ExpressionContext(MathNode expression, SymbolNode context) {
		this.expression = expression;
		this.context = context;
	}
}
