/*
 * Records at most one step per pass. Unless values[0] is already true, it applies
 * ExpressionSteps.prepareAbs. When a step comes back, it sets the flag, adds the step to the
 * caller's list and returns the step's term.
 */
package algebra;

import java.util.ArrayList;

public final class StepCollector implements Processor {
    public final ArrayList collected;

    public StepCollector(ArrayList collected) {
        this.collected = collected;
    }

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray values) throws CalculationException {
        boolean changed = ((Boolean) values.values[0]).booleanValue();
        if (changed) {
            return new Pair<>(values, root);
        }
        StepAndTerm data = ExpressionSteps.prepareAbs(root);
        if (data.step != null) {
            values.values[0] = true;
            this.collected.add(data.step);
            return new Pair<>(values, data.term);
        }
        values.values[0] = Boolean.valueOf(changed);
        return new Pair<>(values, root);
    }
}
