/*
 * Explains a basic arithmetic step from the suggestion's required "ManualSubtractionOperator"
 * input, its name and the stored item's argument, and throws when no item was supplied.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class ManualSubtractionOperatorRule implements Evaluable {

    public final Suggestion.CalculationItem operator;


    public ManualSubtractionOperatorRule(Suggestion.CalculationItem operator) {
        this.operator = operator;
    }

    @Override
    public StepLog apply(Suggestion s) throws CalculationException {
        if (this.operator == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        return LinearAlgebraSteps.explainBasicArithmetic(s.getRequiredInput("ManualSubtractionOperator"), s.name, this.operator.argument);
    }
}
