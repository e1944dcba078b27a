/*
 * Applies one expansion-rule pass, with only the first of five flags set and a false third
 * argument. The resulting change flag is latched into the Boolean in `values[0]`.
 */
package algebra;

public final class SolveRootFlagRule implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode fTerm, DivisionMode dMode, ValueArray values) throws CalculationException {
        Boolean back = (Boolean) values.values[0];

        Flags flags = new Flags(true, false, false, false, false);
        BooleanNodePair znp = Simplifier2.applyExpansionRules(fTerm, flags, false);
        if (znp.flag) {
            back = true;
        }

        values.values[0] = back;
        return new Pair<>(values, znp.node);
    }
}
