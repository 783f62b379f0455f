/* Stand-in for the platform class com.galvedor.ILog: the log, written to standard error. */
package com.galvedor;

public final class ILog {
    private ILog() {
    }

    public static void SEVERE(Class<?> cls, String message, Object... details) {
        log("SEVERE", cls, message, details);
    }

    public static void WARNING(Class<?> cls, String message, Object... details) {
        log("WARNING", cls, message, details);
    }

    public static void INFO(Class<?> cls, String message, Object... details) {
        log("INFO", cls, message, details);
    }

    public static void FINE(Class<?> cls, String message, Object... details) {
        log("FINE", cls, message, details);
    }

    private static synchronized void log(String level, Class<?> cls, String message, Object... details) {
        System.err.println(level + " [" + (cls != null ? cls.getName() : "-") + "] " + message);
        if (details != null) {
            for (Object d : details) {
                if (d instanceof Throwable) {
                    ((Throwable) d).printStackTrace();
                } else {
                    System.err.println("    " + d);
                }
            }
        }
    }
}
