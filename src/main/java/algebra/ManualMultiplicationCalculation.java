/*
 * Reads the required operator input and the suggestion's name, then returns the basic-arithmetic
 * explanation built from them and the configured item's argument; a missing item raises a mismatch
 * error before any input is read.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class ManualMultiplicationCalculation implements Evaluable {
	public final CalculationItem config;

	public ManualMultiplicationCalculation(CalculationItem config) {
		this.config = config;
	}

	@Override
	public StepLog apply(Suggestion instance) throws CalculationException {
		if (this.config == null) {
			throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
		}
		String operator = instance.getRequiredInput("ManualMultiplicationOperator");
		String name = instance.name;
		CalculationItem cas = this.config;
		return LinearAlgebraSteps.explainBasicArithmetic(operator, name, cas.argument);
	}
}
