/*
 * Turns a matrix divided by a non-matrix into a highlighted product and logs one text step for it.
 * The state carries the step list in slot 0 and a completion flag in slot 1, and both are written
 * back on every path. Once the flag is true, later calls return their node untouched, so a chain
 * of calls sharing one state rewrites at most one division.
 */
package algebra;

import java.util.ArrayList;

public final class DivisionRule implements Processor {
	@Override
	public Pair<ValueArray, MathNode> process(MathNode current, DivisionMode context, ValueArray state) {
		ArrayList<OutputItem> steps = (ArrayList<OutputItem>) state.values[0];
		Boolean complete = (Boolean) state.values[1];
		if (complete) {
			state.values[0] = steps;
			state.values[1] = complete;
			return new Pair<ValueArray, MathNode>(state, current);
		}

		StepAndTerm transition = null;
		// A matrix divided by a scalar becomes (1 ÷ scalar) ⋅ matrix.
		if (current instanceof OperatorNode) {
			OperatorNode df = (OperatorNode) current.copy();
			// Exactly two operands are required, so the last operand is the divisor; a matrix
			// divided by a matrix is left alone.
			if (df.operator.equals("÷") && df.operands.size() == 2 &&
					df.operands.get(0) instanceof MatrixNode && !(df.operands.get(df.operands.size() - 1) instanceof MatrixNode)) {
				df.clearColor();
				MatrixNode matrix = (MatrixNode) df.operands.get(0);
				// The matrix's sign moves onto the new numerator 1 and is cleared on the matrix
				// below, so -M ÷ 2 becomes (-1 ÷ 2) ⋅ M.
				df.operands.set(0, new NumberNode(matrix.negative, 1.0));

				df.colored = true;
				matrix.negative = false;
				MathNode product = new OperatorNode(false, "⋅", Lists.listOf(new MathNode[]{ df, matrix }), false);
				// The wording inserted into the step message depends only on whether the matrix is
				// a column vector.
				String which = Messages.getString(((matrix.isColumnVector()) ? "linearalgebra_58" : "linearalgebra_59"));
				transition = new StepAndTerm(new OutputItem(Messages.formatString("linearalgebra_60_linearalgebra_61", new String[]{ which }), product, StepType.Text, "="), product);
			}
		}

		if (transition != null && transition.step != null) {
			complete = true;
			steps.add(transition.step);
			state.values[0] = steps;
			state.values[1] = complete;
			return new Pair<ValueArray, MathNode>(state, transition.term);
		}

		state.values[0] = steps;
		state.values[1] = complete;
		return new Pair<ValueArray, MathNode>(state, current);
	}
}
