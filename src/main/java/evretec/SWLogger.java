package evretec;

/**
 * Interface providing logging support for components of the
 * EvreTec system.
 */
public interface SWLogger
{
    /**
     * Method for ordinary messages.
     * For informational messages that are returned to the
     * user interface.
     * @param msg The message for the log.
     */
    void log(String msg);

    /**
     * Method for ordinary messages.
     * Similar to {@link #log(String)}
     * but is for messages intended only for debugging.
     * Should prefix the string parameter with a class-specific
     * string prefix (or some other marker).
     * @param msg The message for the log.
     */
    void logp(String msg);

    /**
     * Similar to {@link #logp(String)} but allows callers
     * to specify their own prefixes.
     * @param msg The message for the log.
     * @param pfx The prefix.
     */
    void logp(String msg, String pfx);
    
    /**
     * Method for ordinary messages.
     * Similar to {@link #log(String)}
     * but is for messages intended only for debugging.
     * This version will instruct the logger to not
     * put any prefix on the message.
     * @param msg The message for the log.
     */
    void logb(String msg);

    /**
     * Log method for stack traces.
     * @param hdr Header line for stack trace.
     * @param st The stack trace data.
     */
    void logST(String hdr, StackTraceElement[] st);
}
