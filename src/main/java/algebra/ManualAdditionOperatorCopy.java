/*
 * Applies one calculation item of a Suggestion by passing the suggestion's ManualAdditionOperator
 * input, its name and the item's argument to LinearAlgebraSteps.explainBasicArithmetic.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class ManualAdditionOperatorCopy implements Evaluable {
    public final Suggestion.CalculationItem item;

    public ManualAdditionOperatorCopy(Suggestion.CalculationItem item) {
        this.item = item;
    }

    @Override
    public StepLog apply(Suggestion suggestion) throws CalculationException {
        // A missing item is reported as MismatchedCASCalculationAndKeyFound before item.argument
        // is read.
        if(item == null) throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound );
        return LinearAlgebraSteps.explainBasicArithmetic(suggestion.getRequiredInput("ManualAdditionOperator"), suggestion.name, item.argument);
    }
}
