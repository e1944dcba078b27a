/*
 * Base for step sources: each reports its rule type and renders itself as text, which may fail
 * with CalculationException.
 */
package algebra;

public abstract class StepSource {
    public abstract EquationForm getRuleType();

    public abstract String toText() throws CalculationException;
}
