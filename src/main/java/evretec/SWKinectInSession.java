package evretec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to manage communcation with the EvreTec K-server and return the state of the
 * K-Server input.
 *
 * @see SWKSResponseReader
 */
public class SWKinectInSession
{
    /** Prefix used for standard log output. */
    private static final String SWKIS_PREFIX = "####  SWKinectInputSession: ";

    /** Expanded XML string of request. */
    private static final String SWREQUEST_IN = "<KinectRequest  mode=\"sign\"  Return=\"sr\"  "
        + "signLanguage=\"%s\"  Client_ID=\"UEA\"  Req_ID=\"%s\" />";

    /** Standard K Server host name. */
    private static final String STD_K_HOST_STR = "localhost";

    /** Standard K Server port. */
    private static final int STD_K_PORT = 8022;

    /** Host name or address of service. */
    private final String SERVICE_HOST;

    /** Port for service. */
    private final int SERVICE_PORT;

    /** SWiki logger for debugging and output. */
    private final SWLogger LOGGER;

    /** Signing language of request. */
    private final String SL;

    /** Request ID. */
    private final String K_RQST_ID;

    /** The client socket used for communicating with K server. */
    private Socket swksClientSocket = null;

    /**
     * Field given to the instance of SWKSResponseReader
     * set up to read K-service response at request time.
     */
    private SWKSResponseReader swksResponseReader;

    /** Field for recording failure information in the case of failure. */
    private String errInfo;

    /**
     * Constructor for this class.
     * Sends a request to the K-Server and sets up a SWKSResponseReader object.
     * @param khost Host name/address for K-server, or null to use the
     *              default host settings.
     * @param kport Port number for K-server, or negative to use the
     *              default port settings.
     * @param lggr SWiki logger for debugging and output
     *             (or null to use a default logger).
     * @param sl The signing language of the request, e.g. "DGS".
     * @param rqstid The request ID.
     */
    public SWKinectInSession(final String khost, final int kport, final SWLogger lggr,
                             final String sl, final String rqstid)
    {
        // A null logger is replaced by a new StdSWLogger carrying this class's prefix, and logp()
        // adds the same prefix again, so messages logged through a default logger show the prefix
        // twice.
        LOGGER = (lggr != null) ? lggr : StdSWLogger.makeSWLogger(SWKIS_PREFIX);
        SL = sl;
        K_RQST_ID = rqstid;
        // A null host selects "localhost"; an empty string is passed on to Socket unchanged.
        SERVICE_HOST = (khost == null) ? STD_K_HOST_STR : khost;
        // Any negative port selects 8022; zero is passed on to Socket unchanged.
        SERVICE_PORT = (kport < 0) ? STD_K_PORT : kport;
        logp("service host:port=" + SERVICE_HOST + ":" + SERVICE_PORT);
        // The request is sent before the constructor returns, so a connection failure leaves
        // errInfo set and swksResponseReader null. The constructor never throws on I/O failure.
        this.errInfo = null;
        // This must come after SL, K_RQST_ID and the host and port are assigned, because
        // requestSWKSignsInput() reads all of them.
        this.swksResponseReader = requestSWKSignsInput();
    }

    /**
     * Return the signs received from the K-Server as a
     * KinectInputItem array[][], one inner array per sign.
     * For DGS the item IDs come from the DGS type map,
     * otherwise from the DSL lexicon mapping.
     * @return A KinectInputItem[][] array as described above,
     *         or null if K-server input is aborted or failed.
     */
    public EvreTecApplet.KinectInputItem[][] getKInput()
    {
        EvreTecApplet.KinectInputItem[][] kinput = null;
        // A null reader means the request already failed, and errInfo already holds the reason.
        if (swksResponseReader != null)
        {
            try
            {
                // This may block until the reader has the server response. The value returned for
                // a given response depends on SWKSResponseReader.
                final SWKSResponseReader.KSignData[] signs = swksResponseReader.getSigns();
                if (signs  != null)
                {
                    kinput = convertSigns(signs);
                }
            }
            catch (InterruptedException ix)
            {
                logp("client reader interrupted: " + ix + ".");
                // The interrupt flag is restored so that callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        // A more specific message set earlier (connection or I/O failure) is kept. The generic
        // message is only used when nothing was recorded.
        if (kinput == null && errInfo == null)
        {
            errInfo = "Kinect input aborted/failed.";
        }
        return kinput;
    }

    /**
     * Get error information when/if query of K Server fails.
     * @return An error info message.
     */
    public String getErrorInfo() { return errInfo; }

    /**
     * Make a signs request to the sign language
     * identification service.
     * @return An SWKSResponseReader object set up to read the K-server
     *         response, or null in case of failure.
     *         In case of failure, diagnostic information is
     *         in errInfo field.
     */
    protected SWKSResponseReader requestSWKSignsInput()
    {
        SWKSResponseReader swksrr = null;
        final String RSWKSI_PFX = "requestSWKSignsInput(): ";
        try
        {
            logp(RSWKSI_PFX + "create request socket ...");
            // The Socket constructor both resolves the host and connects, so an unknown host also
            // ends up in the IOException branch below.
            swksClientSocket = new Socket(SERVICE_HOST, SERVICE_PORT);
            logp(RSWKSI_PFX + "got request socket");
        }
        catch (IOException iox)
        {
            errInfo = "K-server connection failed: " + iox;
            logp(RSWKSI_PFX + errInfo);
            // If the constructor threw, the field is still null, and this call is harmless.
            closeSWKSClientSocket();
        }
        // This is non-null only when the connection above succeeded.
        if (swksClientSocket != null)
        {
            // Socket opened, now some i/o on socket ...
            try
            {
                // We get an OutputStream from the already opened Socket:
                final OutputStream swksouts = swksClientSocket.getOutputStream();
                // The writer uses the platform default charset, so any non-ASCII characters in SL
                // or the request ID are encoded differently on different hosts.
                final OutputStreamWriter swkswrtr = new OutputStreamWriter(swksouts);
                // SL and K_RQST_ID are inserted without XML escaping, so a quote or '<' in either
                // one produces a malformed request element. A null value is inserted as the text
                // "null".
                final String RQST = String.format(SWREQUEST_IN, SL, K_RQST_ID);
                swkswrtr.write(RQST);
                // The request ends with a newline because the server reads one line per request.
                swkswrtr.write('\n');
                // Without this flush the request could stay buffered and never be sent, and the
                // reader would wait for a response indefinitely.
                swkswrtr.flush();
                logp("request element: " + RQST);
                // One line in/out is OK and should be the case for the SWKServer:
                logp(RSWKSI_PFX + "sent request " + K_RQST_ID + ".");
                // Set up handler for io from server ...
                final InputStream swksins = swksClientSocket.getInputStream();
                // The socket stays open after this method returns. The reader started here owns
                // its input stream, and this class only closes the socket when a failure occurs.
                swksrr = SWKSResponseReader.startNewSWKSResponseReader(swksins, SL, K_RQST_ID);
                logp(RSWKSI_PFX + "set up handler for request " + K_RQST_ID + ", SL=" + SL + ".");
            }
            catch (IOException iox)
            {
                errInfo = "K-Server I/O failed: " + iox;
                logp(RSWKSI_PFX + errInfo);
                // Closing here sets swksClientSocket to null, and swksrr stays null.
                closeSWKSClientSocket();
            }
        }
        return swksrr;
    }

    /** Close {@link #swksClientSocket} if it is open. */
    protected void closeSWKSClientSocket()
    {
        if (swksClientSocket != null)
        {
            try
            {
                // Closing also closes the socket's input and output streams.
                swksClientSocket.close();
            }
            catch (IOException iox)
            {
                logp("Closing client socket: " + iox);
            }
            // The field is cleared even if close() threw, so a later call does not try to close
            // the socket again.
            swksClientSocket = null;
        }
    }

    /**
     * Convert the input data in the array of {@link SWKSResponseReader.KSignData}
     * objects into a 2-dimensional array of {@link EvreTecApplet.KinectInputItem} objects.
     * @param signs The given array of sign object data.
     * @return The "array of arrays of KinectInputItem objects" form.
     */
    private EvreTecApplet.KinectInputItem[][] convertSigns(final SWKSResponseReader.KSignData[] signs)
    {
        final int N = signs.length;
        // This throws a NullPointerException if SL is null. The comparison is case-sensitive, so
        // "dgs" takes the lexicon path.
        final boolean IS_DGS = SL.equals("DGS");
        // The map is loaded once per JVM. If the resource failed to load, the map is empty.
        final HashMap<Integer, int[]> DGSMAP = (IS_DGS) ? SWUtil.getDGSTypeMap() : null;
        final EvreTecApplet.KinectInputItem[][] kseq = new EvreTecApplet.KinectInputItem[N][];
        // The output has one inner array per sign, in the same order as the signs from the server.
        // A sign with no lex items produces an empty inner array.
        for (int i = 0; i != N; ++i)
        {
            String logText = i + " :";
            int j = 0;
            final ArrayList<EvreTecApplet.KinectInputItem> kiial = new ArrayList<EvreTecApplet.KinectInputItem>();
            for (SWKSResponseReader.KSLexItem KSLI : signs[i].KSLEX_ITEMS)
            {
                logText += ((j == 0) ? SL + "[" : ",");
                final float CONF = (float)(KSLI.WEIGHT);
                if (IS_DGS)
                {
                    // In DGS mode one lex item can expand into several items, all with the same
                    // confidence: a type mapped to "3 7" gives two items. A type missing from the
                    // map gives none.
                    for (int CID : DGSMAP.getOrDefault(KSLI.DGS_TYPE_ID, new int[0]))
                    {
                        kiial.add(new EvreTecApplet.KinectInputItem(SL, CID, CONF));
                        logText += " " + CID + " (" + KSLI.DGS_TYPE_ID + ")";
                    }
                }
                else
                {
                    // In non-DGS mode each lex item produces exactly one item. The ID comes from
                    // its session ID and its index within the session.
                    final int CID = FixDSLexMappings.gslDict2dsLex(KSLI.SESSION_ID, KSLI.IX_IN_S);
                    kiial.add(new EvreTecApplet.KinectInputItem(SL, CID, CONF));
                    logText += " " + CID + " (" + KSLI.SESSION_ID + "/" + KSLI.IX_IN_S + ")";
                }
                ++j;
            }
            logp(logText + "]");
            // The list is copied into an exactly sized array, so the inner array never holds
            // trailing nulls.
            final EvreTecApplet.KinectInputItem[] kiivec = new EvreTecApplet.KinectInputItem[kiial.size()];
            kiial.toArray(kiivec);
            kseq[i] = kiivec;
        }
        return kseq;
    }

    /**
     * Standard class logging method.
     * @param msg Message to log.
     */
    protected void log(String msg)
    {
        LOGGER.logb(msg);
    }

    /**
     * Standard class logging method with standard class prefix.
     * @param msg Message to log.
     */
    protected void logp(String msg)
    {
        log(SWKIS_PREFIX + msg);
    }
}
