/*
 * Builds turning-point steps from the "TurningPointsFunction" input. The first variable of the
 * parsed function is used, or "x" when there is none. That symbol, the raw string and the stored
 * argument go to `LinearAlgebraSteps.explainCombinedSteps`; a missing item is rejected before any
 * input is read.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

import java.util.ArrayList;

public class TurningPointsBuilder implements Evaluable {
    public final CalculationItem set;
    public TurningPointsBuilder(CalculationItem set) {
        this.set = set;
    }

    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (set == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String fn = input.getRequiredInput("TurningPointsFunction");
        MathNode expr = Lists.parse(fn);
        ArrayList<String> vars = Messages.variablesOf(expr);
        String varName = vars.size() == 0 ? "x" : vars.get(0);
        return LinearAlgebraSteps.explainCombinedSteps(fn, new SymbolNode(false, varName), set.argument);
    }
}
