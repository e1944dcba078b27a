/*
 * Replaces the term with the result of Lists.unwrap when that result is non-null, and sets slot 0
 * of the value array to true.
 */
package algebra;

public final class RootRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) throws CalculationException {
        Boolean sqrtExtracted = (Boolean) vals.values[0];

        // Lists.unwrap is called twice here, once to test the result and once to use it.
        if (Lists.unwrap(term) != null) {
            MathNode newTerm = Lists.unwrap(term);
            sqrtExtracted = true;
            vals.values[0] = sqrtExtracted;
            return new Pair<ValueArray, MathNode>(vals, newTerm);
        }

        // When nothing is unwrapped, the term and slot 0 pass through unchanged.
        vals.values[0] = sqrtExtracted;
        return new Pair<ValueArray, MathNode>(vals, term);
    }
}
