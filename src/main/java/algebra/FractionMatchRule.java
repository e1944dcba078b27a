/*
 * Simplifies the first division node it is given with respect to the variable in slot 3 of the
 * state and returns the first node of the result. The original division and the second returned
 * node are added as a pair to the list in slot 2, slot 1 keeps the last simplification pair, and
 * slot 0 becomes true. Non-division nodes, and divisions met after slot 0 is true, pass through
 * unchanged with all four slots written back.
 */
package algebra;

import java.util.ArrayList;

public final class FractionMatchRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) throws CalculationException {
		Boolean complete = (Boolean) state.values[0];
		ExpressionPair2 pair = (ExpressionPair2) state.values[1];
		ArrayList<ExpressionPair> equalities = (ArrayList<ExpressionPair>) state.values[2];
		SymbolNode variable = (SymbolNode) state.values[3];

		if (current instanceof OperatorNode) {
			OperatorNode division = (OperatorNode) current;
			if (division.operator.equals("÷")) {
				if (complete) {
					state.values[0] = complete;
					state.values[1] = pair;
					state.values[2] = equalities;
					state.values[3] = variable;
					return new Pair<ValueArray, MathNode>(state, current);
				}

				pair = Simplifier.simplifyDivision(division, variable);
				// A null first result gives no replacement, so the division is returned as it was
				// and neither the flag nor the equality list changes.
				if (pair.first != null) {
					equalities.add(new ExpressionPair(current, pair.second));
					complete = true;
					state.values[0] = complete;
					state.values[1] = pair;
					state.values[2] = equalities;
					state.values[3] = variable;
					return new Pair<ValueArray, MathNode>(state, pair.first);
				}
			}
		}

		state.values[0] = complete;
		state.values[1] = pair;
		state.values[2] = equalities;
		state.values[3] = variable;
		return new Pair<ValueArray, MathNode>(state, current);
	}
}
