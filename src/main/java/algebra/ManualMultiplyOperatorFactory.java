/*
 * Builds the explanation for a basic arithmetic step. It reads the required input named
 * ManualMultiplicationOperator, takes the suggestion's name as the result, and passes both with
 * the key's argument to LinearAlgebraSteps.explainBasicArithmetic.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class ManualMultiplyOperatorFactory implements Evaluable {
    public final Suggestion.CalculationItem key;

    public ManualMultiplyOperatorFactory(Suggestion.CalculationItem key) {
        this.key = key;
    }

    @Override // algebra.Evaluable
    public StepLog apply(Suggestion context) throws CalculationException {
        // A missing key is reported as a CAS/key mismatch before key.argument is read.
        if (this.key == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String input = context.getRequiredInput("ManualMultiplicationOperator");
        String result = context.name;
        return LinearAlgebraSteps.explainBasicArithmetic(input, result, this.key.argument);
    }
}
