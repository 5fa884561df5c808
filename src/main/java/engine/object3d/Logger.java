/*
 * Sends each text to standard error with an ERROR or WARNING prefix, or to standard output with no
 * prefix; the one-argument and Throwable overloads both end in the two-argument method.
 */
package engine.object3d;

/**
 * Prints the engine's messages. Level 0 is an error, 1 a warning and 2 a message.
 */
public class Logger {
    /**
     * Logs a message.
     *
     * @param msg The message
     */
    public static void log(String msg) {
        log(msg, 2);
    }

    /**
     * Logs a text; errors and warnings go to the error stream.
     *
     * @param msg   The text
     * @param level 0 for an error, 1 for a warning, 2 for a message
     */
    public static void log(String msg, int level) {
        if (level == 0) {
            System.err.println("ERROR: " + msg);
        } else if (level == 1) {
            System.err.println("WARNING: " + msg);
        } else {
            System.out.println(msg);
        }
    }

    /**
     * Logs an exception.
     *
     * @param t     The exception
     * @param level 0 for an error, 1 for a warning, 2 for a message
     */
    public static void log(Throwable t, int level) {
        // String.valueOf turns a null throwable into the text null rather than failing.
        log(String.valueOf(t), level);
    }
}
