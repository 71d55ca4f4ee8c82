package evretec;

import java.io.PrintWriter;

/**
 * Standard implementation of the logging interface SWLogger.
 * Uses System.out.
 *
 */
public class StdSWLogger implements SWLogger
{
    /**
     * Lazy creation is not synchronized, so concurrent first calls may create more than one
     * instance.
     */
    private static StdSWLogger theStdLogger = null;

    /** Standard prefix. */
    private static final String STD_PREFIX = "####  EvreTec: ";

    /** Basic prefix used as prefix for {@link #log(String)}. */
    private static final String BASIC_PREFIX = "####  ";

    /** The prefix used by {@link #logp(String)}. */
    private final String PREFIX;

    /** The PrintWriter used to log our messages. */
    private final PrintWriter PRINTER;

    /**
     * Get the standard SWLogger object.
     * @return A StdSWLogger (newly created if necessary).
     */
    public static final StdSWLogger getStdSWLogger()
    {
        if (theStdLogger == null)
            theStdLogger = new StdSWLogger();
        return theStdLogger;
    }

    /**
     * Make a StdSWLogger with the given prefix string.
     * @param pfx Prefix string.
     * @return The logger.
     */
    public static final StdSWLogger makeSWLogger(String pfx)
    {
        return new StdSWLogger(pfx);
    }

    //
    // Constructors.
    //

    private StdSWLogger(PrintWriter pwrtr, String pfx)
    {
        PRINTER = pwrtr;
        PREFIX = pfx;
    }

    private StdSWLogger(String pfx)
    {
        // The autoflush argument is true, so each println is flushed, and messages appear right
        // away even when mixed with other output.
        this(new PrintWriter(System.out, true), pfx);
    }

    private StdSWLogger() { this(STD_PREFIX); }

    //
    // Methods required for SWLogger interface.
    //

    public void log(String msg)
    {
        // log() always uses the fixed basic prefix, not this instance's PREFIX.
        logp(msg, BASIC_PREFIX);
    }

    public final void logp(String msg)
    {
        logp(msg, PREFIX);
    }

    public final void logp(String msg, String pfx)
    {
        PRINTER.print(pfx);
        PRINTER.println(msg);
    }

    public final void logb(String msg)
    {
        // Nothing is added before the message. Callers add their own prefix, as logp() in
        // SWKinectInSession does.
        PRINTER.println(msg);
    }

    /**
     * Log method for stack traces.
     * @param hdr Header line for stack trace.
     * @param st The stack trace data.
     */
    public void logST(String hdr, StackTraceElement[] st)
    {
        // The header and each frame are written as unprefixed lines.
        logb(hdr);
        for (StackTraceElement ste : st)
            logb(ste.toString());
    }
}
