/*
 * Runs Simplifier2.removeNeutralOperands with only the first FlagSet switch on and records in slot
 * 0 whether the term was rewritten.
 */
package algebra;

public final class ZeroPowerRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) throws CalculationException {
        Boolean recursive = (Boolean) vals.values[0];

        MathNode newTerm = Simplifier2.removeNeutralOperands(term, new FlagSet(true, false, false, false, false, false, false));

        recursive = newTerm != null || recursive;

        vals.values[0] = recursive;

        // A null result means no rewrite, so the original term is returned and slot 0 keeps its
        // earlier value.
        return new Pair<ValueArray, MathNode>(vals, newTerm == null ? term : newTerm);
    }
}
