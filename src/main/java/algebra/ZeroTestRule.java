/*
 * Runs Simplifier2.factorRoots with only the fourth BooleanQuad switch on and records whether the
 * pass reported a change.
 */
package algebra;

public final class ZeroTestRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) throws CalculationException {
        Boolean recursive = (Boolean) vals.values[0];
        SymbolNode exponent = (SymbolNode) vals.values[1];

        BooleanNodePair pair = Simplifier2.factorRoots(term, new BooleanQuad(false, false, false, true));

        // The OR keeps slot 0 true once set. Slot 1 is read and written back unchanged, because
        // factorRoots does not take it.
        recursive = pair.flag || recursive;

        vals.values[0] = recursive;
        vals.values[1] = exponent;

        return new Pair<ValueArray, MathNode>(vals, pair.node);
    }
}
