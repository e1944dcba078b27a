/*
 * Runs one simplifier pass with only the fourth of five options enabled, and records in values
 * slot 0 whether that pass rewrote the expression.
 */
package algebra;

public final class BooleanRuleTwo implements Processor {

    @Override
    public Pair<ValueArray, MathNode> process(MathNode expression, DivisionMode mode, ValueArray values) throws CalculationException {

        Boolean result = (Boolean) values.values[0];

        MathNode y = Simplifier2.simplifyWithDefaults(expression, new FiveFlags(false, false, false, true, false));

        // A null result means no rewrite, so the old flag is kept and the input expression is
        // returned unchanged.
        values.values[0] = y != null || result;

        return new Pair<>(values, y != null ? y : expression);
    }
}
