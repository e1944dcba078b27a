/*
 * Builds the steps for a definite-integral request from the "DefiniteIntegralFunction" input and
 * the stored item's argument. A missing item is rejected before any input is read. The input is
 * parsed and its variables are listed before the steps are built.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

import java.util.ArrayList;

public class DefiniteIntegralBuilder implements Evaluable {
    public final CalculationItem set;
    public DefiniteIntegralBuilder(CalculationItem set) {
        this.set = set;
    }

    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (set == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String fun = input.getRequiredInput("DefiniteIntegralFunction");
        MathNode expr = Lists.parse(fun);
        ArrayList<String> vars = Messages.variablesOf(expr);
        if (vars.size() != 0) {
            String var = vars.get(0);
        }
        // The original string, not the parsed tree, is what the step builder receives.
        return LinearAlgebraSteps.computeExpression(fun, set.argument);
    }
}
