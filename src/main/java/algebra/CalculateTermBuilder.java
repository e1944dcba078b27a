/*
 * Turns the "CalculateTerm" input into division steps, using the arguments of the `fr_set` and
 * `fr_fac` items found among the setting groups. The scan over the groups runs first; after it,
 * `item` is checked before any input is read. Finally `LinearAlgebraSteps.divisionSteps` receives
 * the raw input string, `item.argument` and the two scanned arguments.
 */
package algebra;

import algebra.Suggestion.CalculationGroup;
import algebra.Suggestion.CalculationItem;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Creates the calculation steps for a term, using the "fr_set" and "fr_fac" settings.
 */
public class CalculateTermBuilder implements Evaluable {
    /**
     * Raw list whose elements are cast to `CalculationGroup` in `apply`, so any other element type
     * raises a `ClassCastException` there.
     */
    public final ArrayList setting;
    public final CalculationItem item;

    public CalculateTermBuilder(ArrayList setting, CalculationItem item) {
        this.setting = setting;
        this.item = item;
    }

    @Override
    public StepLog apply(Suggestion input) throws CalculationException {
        CalculationItem second = null;
        CalculationItem first = null;
        Iterator it = setting.iterator();
        // Every group and item is visited and a match overwrites the earlier one, so when a key
        // occurs more than once the last occurrence wins.
        while (it.hasNext()) {
            CalculationGroup group = (CalculationGroup) it.next();
            for (CalculationItem calc : group.calculations) {
                if (calc.key.equals("fr_set")) {
                    first = calc;
                }
                else if (calc.key.equals("fr_fac")) {
                    second = calc;
                }
            }
        }
        // This is checked only after the scan, so a cast failure in the settings surfaces before a
        // missing item does.
        if (item == null) {
            throw new CalculationException(ErrorCode.MismatchedCASCalculationAndKeyFound);
        }
        String fun = input.getRequiredInput("CalculateTerm");
        return LinearAlgebraSteps.divisionSteps(fun, item.argument, first.argument, second.argument);
    }
}
