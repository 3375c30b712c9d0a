package kd.bos.exception;

/**
 * Stand-in of the host platform's business exception, shown to the user with its message.
 */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
