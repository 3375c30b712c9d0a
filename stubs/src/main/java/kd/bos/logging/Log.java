package kd.bos.logging;

/**
 * Stand-in of the host platform's log.
 */
public interface Log {

    void info(String message, Object... args);
}
