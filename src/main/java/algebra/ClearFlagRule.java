/*
 * Runs one power-rule simplification pass on a term and folds its "changed" flag into shared
 * state. `values[0]` is a Boolean accumulator and `values[1]` holds the variable, which is passed
 * through unchanged. Only the eighth of the ten rule flags is enabled.
 */
package algebra;

public final class ClearFlagRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode fTerm, DivisionMode dMode, ValueArray values) throws CalculationException {
        Boolean back = (Boolean) values.values[0];
        SymbolNode var = (SymbolNode) values.values[1];
        BooleanNodePair znp = Simplifier2.applyPowerRules(fTerm, new RuleFlags(Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
                Boolean.TRUE, Boolean.FALSE, Boolean.FALSE), var);
        // The accumulator is only ever raised: once a pass reports a change, it stays true for
        // every later call sharing the same `values`.
        if (znp.flag) {
            back = true;
        }
        values.values[0] = back;
        values.values[1] = var;
        return new Pair<>(values, znp.node);
    }
}
