package algebra;

/**
 * A calculation that turns a suggestion into a step log.
 */
public interface Evaluable {
    StepLog evaluate(Suggestion suggestion) throws CalculationException;
}
