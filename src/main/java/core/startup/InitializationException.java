package core.startup;

/**
 * Thrown when a start-up component cannot be created.
 */
public final class InitializationException extends RuntimeException {

    public InitializationException(Throwable throwable) {
        // The cause is kept, so its stack trace shows the original failure.
        super(throwable);
    }
}
