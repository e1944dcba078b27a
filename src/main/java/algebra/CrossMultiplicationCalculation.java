/*
 * Reads three required inputs from the suggestion and passes them, with the argument of the
 * configured calculation item, to the cross-multiplication solver, whose step log is returned.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class CrossMultiplicationCalculation implements Evaluable {
	public final CalculationItem config;

	public CrossMultiplicationCalculation(CalculationItem config) {
		this.config = config;
	}

	@Override
	public StepLog apply(Suggestion instance) throws CalculationException {
		// Without a configured item there is no argument to pass, so the call fails with a
		// mismatch error before any input is read.
		if (this.config == null) {
			throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
		}
		String a1 = instance.getRequiredInput("CrossMultiplicationA1");
		String a2 = instance.getRequiredInput("CrossMultiplicationA2");
		String b1 = instance.getRequiredInput("CrossMultiplicationB1");
		CalculationItem cas = this.config;
		return LinearAlgebraSteps.solveCrossMultiplication(a1, a2, b1, null, cas.argument);
	}
}
