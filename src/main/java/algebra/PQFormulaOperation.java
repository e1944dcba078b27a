/*
 * Passes a suggestion on to LinearAlgebraSteps.explainTheoremExpansion. apply fails with
 * MismatchedCASCalculationAndKeyFound when no calculation item was given. Otherwise it hands over
 * the required "PQFormulaOperator" input and the item's argument.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class PQFormulaOperation implements Evaluable {    
    public final Suggestion.CalculationItem item;
    
    public PQFormulaOperation(Suggestion.CalculationItem item) {
        this.item = item;
    }
    
    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (this.item == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        
        return LinearAlgebraSteps.explainTheoremExpansion(input.getRequiredInput("PQFormulaOperator"), null, null, this.item.argument);
    }
}
