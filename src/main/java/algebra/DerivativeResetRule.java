/*
 * Clears the variable on the node returned by copy() and returns that node, with the state passed
 * back unchanged.
 */
package algebra;

public final class DerivativeResetRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) {
		MathNode top = current.copy();
		top.variable = null;
		return new Pair<ValueArray, MathNode>(state, top);
	}
}
