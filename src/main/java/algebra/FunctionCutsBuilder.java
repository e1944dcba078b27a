/*
 * Builds the steps for intersecting two functions, read from the "FunctionCutsFunction1" and
 * "FunctionCutsFunction2" inputs. Both strings are parsed only to find a common variable. The raw
 * strings, that variable and the stored argument then go to `LinearAlgebraSteps.solveEquation`.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

public class FunctionCutsBuilder implements Evaluable {
    public final CalculationItem setting;
    public FunctionCutsBuilder(CalculationItem setting) {
        this.setting = setting;
    }
    
    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (setting == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String first = input.getRequiredInput("FunctionCutsFunction1");
        String second = input.getRequiredInput("FunctionCutsFunction2");
        MathNode expr1 = Lists.parse(first);
        MathNode expr2 = Lists.parse(second);
        String variableName = Messages.sharedVariable(expr1, expr2);
        // With no shared variable name, null is passed on rather than a default symbol, so
        // `solveEquation` must cope with a null variable.
        SymbolNode variable = variableName == null ? null : new SymbolNode(false, variableName);
        return LinearAlgebraSteps.solveEquation(first, second, variable, setting.argument);
    }
}
