package algebra;

/**
 * Removes neutral operands with only the last flag set.
 */
public final class ZeroCheckRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) throws CalculationException {
		Boolean complete = (Boolean) state.values[0];
		MathNode simplified = Simplifier2.removeNeutralOperands(current, new FlagSet(false, false, false, false, false, false, true));
		// Completion is computed and stored back into the state, so callers see it.
		complete = (simplified != null) ? true : complete;
		state.values[0] = complete;
		if (simplified != null) {
			current = simplified;
		}

		return new Pair<ValueArray, MathNode>(state, current);
	}
}
