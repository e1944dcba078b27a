/*
 * Rewrites at most one term per shared state, using `ExpressionSteps.prepareAbs`. `values[0]`
 * collects the produced step and `values[1]` is a Boolean that blocks further rewrites once set.
 * When a traversal reuses one `ValueArray`, only the first term that yields a step is changed, and
 * every later term is returned as is.
 */
package algebra;

import java.util.ArrayList;

public final class CollectFirstRule implements Processor {

    @Override
    @SuppressWarnings("unchecked")
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode dMode, ValueArray values) throws CalculationException {
        ArrayList<OutputItem> keys = (ArrayList<OutputItem>) values.values[0];
        Boolean read = (Boolean) values.values[1];
        // A latched flag short-circuits here, so `prepareAbs` is not even called again.
        if (read) {
            values.values[0] = keys;
            values.values[1] = read;
            return new Pair<>(values, term);
        }
        StepAndTerm st = ExpressionSteps.prepareAbs(term);
        // A null step means nothing applied; the original term is then returned, not `st.term`,
        // and the latch stays open for the next term.
        if (st.step != null) {
            read = true;
            keys.add(st.step);
            values.values[0] = keys;
            values.values[1] = read;
            return new Pair<>(values, st.term);
        }
        values.values[0] = keys;
        values.values[1] = read;
        return new Pair<>(values, term);
    }
}
