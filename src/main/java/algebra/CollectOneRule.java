/*
 * Same latch pattern as a first-match rewrite, but driven by `ExpressionSteps.buildAbsSteps(term,
 * false)`. `values[0]` gathers output items and `values[1]` is the Boolean latch. After the first
 * term that produces any steps, later terms pass through unchanged.
 */
package algebra;

import java.util.ArrayList;

public final class CollectOneRule implements Processor {

    @Override
    @SuppressWarnings("unchecked")
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode dMode, ValueArray values) throws CalculationException {
        ArrayList<OutputItem> keys = (ArrayList<OutputItem>) values.values[0];
        Boolean read = (Boolean) values.values[1]; //read
        if (read) {
            values.values[0] = keys;
            values.values[1] = read;
            return new Pair<>(values, term);
        }
        ExpressionListFlag st = ExpressionSteps.buildAbsSteps(term, false);
        // Even when several steps come back, only the first is recorded, while the returned term
        // is the full rewritten `st.expression`.
        if (st.steps.size() > 0) {
            read = true;
            keys.add(st.steps.get(0));
            values.values[0] = keys;
            values.values[1] = read;
            return new Pair<>(values, st.expression);
        }
        values.values[0] = keys;
        values.values[1] = read;
        return new Pair<>(values, term);
    }
}
