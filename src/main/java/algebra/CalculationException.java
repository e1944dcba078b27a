package algebra;

/**
 * Die Ausnahme in der Berechnung von Ausdrücken. Sie hält einen ErrorCode
 */
public class CalculationException extends Exception {

    public ErrorCode error;

    /**
     * The failure as the calculators print it: the name of the error code.
     */
    public final String message, details;

    /**
     * The code of the failure is carried in error.
     */
    public CalculationException(ErrorCode error) {
        this.error = error;
        this.message = this.details = String.valueOf(error);
    }
}
