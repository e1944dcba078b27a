package algebra;

/**
 * Die Ausnahme in der Berechnung von Ausdrücken. Sie hält einen ErrorCode
 */
public class CalculationException extends Exception {

    public ErrorCode error;

    /**
     * The code of the failure is carried in error.
     */
    public CalculationException(ErrorCode error) {
        this.error = error;
    }
}
