/*
 * Applies Simplifier2.applyPowerRules to one term with only the first RuleFlags switch on, and
 * reports through the shared value array whether the pass did anything.
 */
package algebra;

public final class AddRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray vals) throws CalculationException {
        Boolean recursive = (Boolean) vals.values[0];
        SymbolNode exponent = (SymbolNode) vals.values[1];

        BooleanNodePair pair = Simplifier2.applyPowerRules(term, new RuleFlags(true, false, false, false, false, false, false, false, false, false), exponent);

        // The OR keeps slot 0 true once any pass has set it, and slot 1 is written back exactly as
        // it was read.
        recursive = pair.flag || recursive;

        vals.values[0] = recursive;
        vals.values[1] = exponent;

        return new Pair<ValueArray, MathNode>(vals, pair.node);
    }
}
