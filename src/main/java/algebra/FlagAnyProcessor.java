/*
 * Runs Simplifier2.applyLogRules on one term with only the fifth of six FlagSet2 options on, and
 * returns the rewritten node. The rule's changed flag is ORed into slot 0 of the ValueArray.
 */
package algebra;

public final class FlagAnyProcessor implements Processor {
    public FlagAnyProcessor() {
    }

    @Override
    public Pair<ValueArray, MathNode> process(MathNode term, DivisionMode mode, ValueArray in) throws CalculationException {
        Boolean modified = (Boolean)in.values[0];
        FlagSet2 flags = new FlagSet2(false, false, false, false, true, false);
        BooleanNodePair temp = Simplifier2.applyLogRules(term, flags);
        // Slot 0 only ever moves from false to true, so one hit stays recorded.
        if (temp.flag) {
            modified = true;
        }
        in.values[0] = modified;
        return new Pair<ValueArray, MathNode>(in, temp.node);
    }
}
