/*
 * Runs one simplifier pass with only the third of five options enabled, and records in values slot
 * 0 whether that pass rewrote the expression.
 */
package algebra;

public final class BooleanRuleOne implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expression,
                                              DivisionMode mode, ValueArray values) throws CalculationException {
        Boolean flag = (Boolean) values.values[0];
        MathNode y = Simplifier2.simplifyWithDefaults(expression, new FiveFlags(false, false, true, false, false));
        // Slot 0 must already hold a Boolean, because it is cast and unboxed here when no rewrite
        // happens; the caller's array is changed in place.
        values.values[0] = y != null || flag;
        return new Pair<>(values, y != null ? y : expression);
    }
}
