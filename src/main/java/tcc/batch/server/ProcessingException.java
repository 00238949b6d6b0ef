package tcc.batch.server;

/**
 * Thrown when the batch server or one of its parts fails to do its work.
 */
public class ProcessingException extends RuntimeException {

    public ProcessingException(String message) {
        super(message);
    }

    public ProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
