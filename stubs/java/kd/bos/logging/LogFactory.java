// Stand-in for the platform: loggers, writing to standard error.
package kd.bos.logging;

public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            // Info messages are dropped in this stub, while the platform's logger writes them to
            // its log.
            @Override
            public void info(String message) {
            }

            @Override
            public void warn(String message) {
                System.err.println("WARN " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message + " " + e);
            }

            @Override
            public void error(Throwable e) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + e);
            }
        };
    }
}
