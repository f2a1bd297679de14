package de.brilaro.core.lang;

/**
 * Helpers for objects and exception traces.
 */
public final class Objects {

    private Objects() {
    }

    public static boolean equals(Object a, Object b) {
        return java.util.Objects.equals(a, b);
    }

    public static HashCalculator getHashCalculator() {
        return new HashCalculator();
    }

    public static String getHash(Hashable hashable) {
        return getHashCalculator().update(hashable).getHash();
    }

    /**
     * @return true if the throwable or one of its causes is an instance of one of the classes
     */
    public static boolean traceContains(Throwable t, Class<?>... classes) {
        for (Throwable c = t; c != null; c = next(c)) {
            for (Class<?> cl : classes) {
                if (cl.isInstance(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the throwable or one of its causes has one of the given class names
     */
    public static boolean traceContains(Throwable t, String... classNames) {
        for (Throwable c = t; c != null; c = next(c)) {
            for (String name : classNames) {
                if (c.getClass().getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return true if the message of the throwable or of one of its causes contains the text
     */
    public static boolean traceContainsMessage(Throwable t, String text) {
        for (Throwable c = t; c != null; c = next(c)) {
            if (c.getMessage() != null && c.getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the first throwable in the trace that is an instance of the class, or null
     */
    public static <T extends Throwable> T getInTrace(Throwable t, Class<T> clazz) {
        for (Throwable c = t; c != null; c = next(c)) {
            if (clazz.isInstance(c)) {
                return clazz.cast(c);
            }
        }
        return null;
    }

    /**
     * @return the stack trace of the throwable as printed by {@link Throwable#printStackTrace()}
     */
    public static String getStackTrace(Throwable t) {
        java.io.StringWriter w = new java.io.StringWriter();
        t.printStackTrace(new java.io.PrintWriter(w));
        return w.toString();
    }

    /**
     * @return the stack trace of the calling thread
     */
    public static String getStackTrace() {
        return getStackTrace(new Throwable("stack trace of " + Thread.currentThread().getName()));
    }

    private static Throwable next(Throwable t) {
        Throwable cause = t.getCause();
        return cause == t ? null : cause;
    }
}
