/*
 * Sorts the node's terms with no symbol given and returns the sorted node; slot 0 of the state
 * turns true when the sort returns a true flag, and stays as it was otherwise.
 */
package algebra;

public final class ConstantCheckRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) throws CalculationException {
		Boolean complete = (Boolean) state.values[0];
		TermFlagState2 difference = ExpressionSteps.sortTerms(current, null);
		complete = (difference.flag) ? true : complete;
		state.values[0] = complete;
		return new Pair<ValueArray, MathNode>(state, difference.glyph);
	}
}
