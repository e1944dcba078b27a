/*
 * Passes a suggestion on to LinearAlgebraSteps.solveQuadratic. apply fails with
 * MismatchedCASCalculationAndKeyFound when no calculation item was given. Otherwise it hands over
 * the suggestion's required "ABCFormulaOperator" input and the item's argument.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class ABCFormulaOperation implements Evaluable {    
    public final Suggestion.CalculationItem item;
    
    public ABCFormulaOperation(Suggestion.CalculationItem item) {
        this.item = item;
    }
    
    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (this.item == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        
        return LinearAlgebraSteps.solveQuadratic(input.getRequiredInput("ABCFormulaOperator"), null, null, null, this.item.argument);
    }
}
