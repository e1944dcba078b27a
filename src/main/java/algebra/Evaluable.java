/*
 * Contract for a step that applies a Suggestion and returns its StepLog, or throws
 * CalculationException.
 */
package algebra;

public interface Evaluable {
    StepLog apply(Suggestion suggestion) throws CalculationException;
}
