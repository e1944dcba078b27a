/*
 * Runs one expansion pass with only the third option of Flags on and returns its node; slot 0 of
 * the state becomes true once a pass returns a true flag, and otherwise keeps its value.
 */
package algebra;

public final class BooleanCheckRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) throws CalculationException {
		Boolean complete = (Boolean) state.values[0];
		BooleanNodePair f = Simplifier2.applyExpansionRules(current, new Flags(false, false, true, false, false), false);
		complete = (f.flag) ? true : complete;
		state.values[0] = complete;
		return new Pair<ValueArray, MathNode>(state, f.node);
	}
}
