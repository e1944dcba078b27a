/*
 * Builds the steps for an indefinite integral by handing the "IndefiniteIntegralFunction" string,
 * a chosen variable and the stored argument to `LinearAlgebraSteps.expandExpression`.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

import java.util.ArrayList;

public class IndefiniteIntegralBuilder implements Evaluable {
    public final CalculationItem set;
    public IndefiniteIntegralBuilder(CalculationItem set) {
        this.set = set;
    }

    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (set == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String fun = input.getRequiredInput("IndefiniteIntegralFunction");
        MathNode expr = Lists.parse(fun);
        ArrayList<String> vars = Messages.variablesOf(expr);
        // Uses the first variable found in the parsed input; a constant function with no variables
        // falls back to "x".
        String resultVariable = vars.size() == 0 ? "x" : vars.get(0);
        return LinearAlgebraSteps.expandExpression(fun, new SymbolNode(false, resultVariable), set.argument);
    }
}
