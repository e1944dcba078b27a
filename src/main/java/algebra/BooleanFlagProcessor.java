/*
 * Runs Simplifier2.applyLogRules on one term with only the third of six FlagSet2 options on, and
 * returns the rewritten node. The rule's changed flag is ORed into slot 0 of the shared
 * ValueArray.
 */
package algebra;

public final class BooleanFlagProcessor implements Processor {
    public BooleanFlagProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        Boolean modified = (Boolean)in.values[0];
        FlagSet2 flags = new FlagSet2(false, false, true, false, false, false);
        BooleanNodePair temp = Simplifier2.applyLogRules(term, flags);
        // Slot 0 only ever moves from false to true, so one hit stays recorded.
        if (temp.flag) {
            modified = true;
        }
        in.values[0] = modified;
        return new Pair<ValueArray, MathNode>(in, temp.node);
    }
}
