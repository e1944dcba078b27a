/*
 * Applies one identity step to the first node that yields one, with the step list in slot 0 of the
 * state and a completion flag in slot 1; once the flag is set later nodes are returned unchanged,
 * so a chain of calls sharing one state records at most one identity step.
 */
package algebra;

import java.util.ArrayList;

public final class SimplificationRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) {
		ArrayList<OutputItem> steps = (ArrayList<OutputItem>) state.values[0];
		Boolean complete = (Boolean) state.values[1];
		if (complete) {
			state.values[0] = steps;
			state.values[1] = complete;
			return new Pair<ValueArray, MathNode>(state, current);
		}

		StepAndTerm difference = ExpressionSteps.buildIdentitySteps(current);
		// A null step means no identity applied, and the node is returned as it was.
		if (difference.step != null) {
			complete = true;
			steps.add(difference.step);
			state.values[0] = steps;
			state.values[1] = complete;
			return new Pair<ValueArray, MathNode>(state, difference.term);
		}

		state.values[0] = steps;
		state.values[1] = complete;
		return new Pair<ValueArray, MathNode>(state, current);
	}
}
