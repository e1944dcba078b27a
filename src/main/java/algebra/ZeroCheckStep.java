/*
 * Runs Simplifier2.simplifyWithDefaults with only the first FiveFlags option set. A null result
 * counts as no change, so root is kept, and acc.values[0] is ORed only with whether a new node
 * came back.
 */
package algebra;

public final class ZeroCheckStep implements Processor {

    @Override // algebra.Processor
    public Pair<ValueArray, MathNode> process(MathNode root, DivisionMode d, ValueArray acc) throws CalculationException {
        boolean changed = ((Boolean) acc.values[0]).booleanValue();
        FiveFlags flags = new FiveFlags(true, false, false, false, false);
        MathNode simplifyWithDefaults = Simplifier2.simplifyWithDefaults(root, flags);
        acc.values[0] = Boolean.valueOf(changed || simplifyWithDefaults != null);
        if (simplifyWithDefaults == null) {
            simplifyWithDefaults = root;
        }
        return new Pair<>(acc, simplifyWithDefaults);
    }
}
