// Stand-in for the platform: a logger.
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** A message with "{}" places filled by the arguments; not shown, as info messages are not. */
    default void info(String format, Object... args) {
        info(format);
    }

    void warn(String message);

    void error(String message);

    void error(String message, Throwable e);

    void error(Throwable e);
}
