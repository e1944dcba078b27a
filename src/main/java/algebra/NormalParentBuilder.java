/*
 * Builds normal-line steps from the "NormalParentFunction" and "NormalTouchPoint" inputs. A
 * missing settings item is rejected first.
 */
package algebra;

import algebra.Suggestion.CalculationItem;

import java.util.ArrayList;

public class NormalParentBuilder implements Evaluable {
    public final CalculationItem setting;

    public NormalParentBuilder(CalculationItem setting) {
        this.setting = setting;
    }

    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        if (setting == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String fn = input.getRequiredInput("NormalParentFunction");
        String point = input.getRequiredInput("NormalTouchPoint");
        MathNode expr = Lists.parse(fn);
        ArrayList<String> vars = Messages.variablesOf(expr);
        // The first variable of the parsed function is used, with "x" when there is none; the
        // point string is passed through unparsed.
        String varLabel = vars.size() == 0 ? "x" : vars.get(0);
        return LinearAlgebraSteps.buildLinearFunctionSteps(fn, new SymbolNode(false, varLabel), point, setting.argument);
    }
}
