/*
 * Runs at most one step pass from ExpressionSteps.buildAbsSteps. Once acc.values[0] is true, the
 * tree passes through unchanged. Otherwise any steps produced are appended to the caller's list
 * and the flag is set.
 */
package algebra;

import java.util.ArrayList;

public final class AccumulatingStep implements Processor {
    public final ArrayList collected;

    public AccumulatingStep(ArrayList collected) {
        this.collected = collected;
    }

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        boolean changed = ((Boolean) acc.values[0]).booleanValue();
        if (changed) {
            return new Pair<>(acc, root);
        }
        ExpressionListFlag data = ExpressionSteps.buildAbsSteps(root, true);
        if (data.steps.size() > 0) {
            acc.values[0] = true;
            this.collected.addAll(data.steps);
            return new Pair<>(acc, data.expression);
        }
        // Writes false back, since the flag had to be false to reach this point.
        acc.values[0] = Boolean.valueOf(changed);
        return new Pair<>(acc, root);
    }
}
