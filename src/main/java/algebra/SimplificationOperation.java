/*
 * Passes a suggestion on to LinearAlgebraSteps.explainSteps. apply fails with
 * MismatchedCASCalculationAndKeyFound when no calculation item was given. Otherwise it hands over
 * the required "SimplificationTerm" input and the item's argument.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class SimplificationOperation implements Evaluable {    
    public final Suggestion.CalculationItem item;
    
    public SimplificationOperation(Suggestion.CalculationItem item) {
        this.item = item;
    }
    
    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (this.item == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        
        return LinearAlgebraSteps.explainSteps(input.getRequiredInput("SimplificationTerm"), null, this.item.argument);
    }
}
