/*
 * Runs Simplifier2.applyExpansionRules with only the fourth option in Flags set and returns the
 * rewritten node. The rule's flag is ORed into acc.values[0], so the change flag stays true once
 * set.
 */
package algebra;

public final class SimplifyFlagStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        boolean changed = ((Boolean) acc.values[0]).booleanValue();
        Flags flags = new Flags(false, false, false, true, false);
        BooleanNodePair data = Simplifier2.applyExpansionRules(root, flags, false);
        acc.values[0] = Boolean.valueOf(data.flag.booleanValue() || changed);
        return new Pair<>(acc, data.node);
    }
}
