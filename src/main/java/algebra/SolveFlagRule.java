/*
 * Applies one log-rule simplification pass, with only the last two of six flags enabled. Its
 * change flag is ORed into the Boolean in `values[0]`, which once true stays true.
 */
package algebra;

public final class SolveFlagRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode fTerm, DivisionMode dMode, ValueArray values) throws CalculationException {
        Boolean back = (Boolean) values.values[0];

        BooleanNodePair znp = Simplifier2.applyLogRules(fTerm, new FlagSet2(false, false, false, false, true, true));
        if (znp.flag) {
            back = true;
        }

        values.values[0] = back;
        return new Pair<>(values, znp.node);
    }
}
