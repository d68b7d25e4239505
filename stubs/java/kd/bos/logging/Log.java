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

    /** An error with "{}" places filled by the arguments in order. */
    default void error(String format, Object... args) {
        error(fill(format, args));
    }

    static String fill(String format, Object... args) {
        StringBuilder b = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            b.append(format, from, at).append(arg);
            from = at + 2;
        }
        return b.append(format.substring(from)).toString();
    }
}
