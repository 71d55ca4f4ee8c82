/*
 * Serves one simulated sign-recognition request per socket. processRequest logs and calls
 * handleRequest, then catches and logs checked failures, closes the socket and calls
 * notifyJobDone. handleRequest reads one line, checks that it is a KinectRequest in sign mode, and
 * stores its Req_ID and signLanguage in fields. injectRqstID and getRandomResponseFileReader read
 * those fields later. generateReplySequence writes either a reject line, or an accept line
 * followed by the lines of a randomly chosen sample resource with the request ID written into the
 * first of them. The request fields and the reply writer are per-instance state, so processRequest
 * is synchronized and calls on one handler run one after another.
 */
package quadevel;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import evretec.SWLogger;
import evretec.SWUtil;
import evretec.StdSWLogger;

public class SWKSHandler
implements SWKinectServiceStub.SWKSRequestHandler
{
    //
    // Constants
    //
    private static final String SWKSH_PR = "SWKSHandler.processRequest()";
    private static final String SWKSH = "SWKSHandler";

    //
    // End Constants
    //
    //
    // Attributes
    //
    private final SWLogger LOG;

    /**
     * Callers begin their message with ":" or " ", so the result reads as "SWKHandler: ..." after
     * the class-name prefix.
     */
    private void log( String msg ) { LOG.logb( SWKSH + msg ); }

    private void logb( String msg ) { LOG.logb( msg ); }

    /**
     * Only processRequest calls this, so the stack trace is tagged with that method's name
     * whichever exception is logged.
     */
    private void logfail( Throwable thrbl ) {
        LOG.logb( thrbl.toString() );
        LOG.logST( SWKSH_PR, thrbl.getStackTrace() );
    }

    private final int LEXICON_MAX;

    /**
     * One generator per handler drives the reject chance, the reply delay and the choice of sample
     * file.
     */
    private final Random RANDOM;

    // current request parameters:
    private String rqstID;
    /**
     * Set by handleRequest from the request's signLanguage attribute and read only by
     * getRandomResponseFileReader to choose between the GSL and DGS sample sets.
     */
    private String rqstSL;

    /**
     * Valid only from its creation in handleRequest until the close there; sendReplyLine writes
     * through it and must not be called outside that window.
     */
    private Writer replyWrtr;

    // end Attributes
    //
    //
    // Setup
    //

    public SWKSHandler( final int dslexmax ) {
        // Uses a standard logger named after this class.
        this( dslexmax, StdSWLogger.makeSWLogger( SWKSH ) );
    }

    public SWKSHandler( final int dslexmax, final SWLogger log ) {
        LOG = log;
        LEXICON_MAX = dslexmax;
        RANDOM = new Random();
    }

    // end Setup
    //
    //
    // Request Handling
    //

    /**
     * Handle request: read request & generate sequence of replies
     * @param ccsckt Socket to client
     */
    @Override
    public synchronized void
    processRequest( Socket ccsckt )
    {
        // All checked failures are logged and swallowed, so the accept loop keeps serving;
        // the socket is closed and notifyJobDone still runs after a failure.
        logb( "--------------------------------" );
        log( " starts at " + (new Date()) + "." );
        try {
            handleRequest( ccsckt );
        }
        catch ( InterruptedException ix ) {
            logfail( ix );
            // Restore the interrupted status:
            Thread.currentThread().interrupt();
        }
        catch ( IOException iox ) {
            logfail( iox );
        }
        catch ( ParserConfigurationException pcx ) {
            logfail( pcx );
        }
        catch ( SAXException sx ) {
            logfail( sx );
        }
        try {
            // A request that fails before its replies are done leaves the socket open otherwise.
            ccsckt.close();
        }
        catch ( IOException iox ) {
            logfail( iox );
        }
        log( " done." );
        // Runs after the socket close, as the last step of every request.
        notifyJobDone();
    }

    // Possibly generate:
    //   <KinectResponse responseKind="accept" message="sign" Client_ID="UEA"  Req_ID="__REQ_ID__" />
    private void
    handleRequest( final Socket ccsckt )
    throws 
       ParserConfigurationException,
       SAXException,
       IOException,
       InterruptedException
    {
        // Both streams are taken before anything is read, so a socket that is already closed fails
        // here and is logged by processRequest.
        final OutputStream ccouts = ccsckt.getOutputStream();
        final BufferedReader ccrdr =
          new BufferedReader( 
             new InputStreamReader( ccsckt.getInputStream() )
          );

        // read request
        final String rqstln = ccrdr.readLine();
        // Only the first line is read. If the client closes without sending a line, readLine
        // returns null and getRqstEl turns that into an IOException.
        final Element rqstel = getRqstEl( rqstln, SIGN_MODE );
        // DOM getAttribute returns an empty string for a missing attribute, so neither field is
        // ever null after these calls.
        rqstID = rqstel.getAttribute( REQ_ID_ATTR );
        rqstSL = rqstel.getAttribute( SL_ATTR );

        // The writer is opened only after the request passes its checks, so a malformed or
        // wrong-mode request gets no reply bytes at all.
        replyWrtr = new OutputStreamWriter( ccouts, "utf-8" );

        // generate reply/reply sequence
        generateReplySequence();

        // flush, close reply output
        delay( 500 );
        // Waits 500 ms after the last reply line, then closes the writer, which flushes any
        // remaining characters into ccouts.
        replyWrtr.close();
        ccouts.flush();
        log( ": replies completed, now closing reply stream ..." );
        ccouts.close();
        // Clears the per-request state so that the next request cannot reuse this writer or ID.
        replyWrtr = null;
        rqstID = null;
    }

    /**
     * Tag and mode are compared with equals, so they must match exactly, including case.
     */
    private static final String K_REQUEST_TAG = "KinectRequest",
                                MODE_ATTR = "mode",
                                REQ_ID_ATTR = "Req_ID",
                                SL_ATTR = "signLanguage",
                                SIGN_MODE = "sign";

    private
    Element // KRequest Element
    getRqstEl( final String rqstln )
    throws 
       ParserConfigurationException,
       SAXException,
       IOException
    {
        return getRqstEl( rqstln, null );
    }

    private 
    Element // KRequest Element
    getRqstEl( final String rqstln, final String mode )
    throws
       ParserConfigurationException,
       SAXException,
       IOException
    {
        // A null line means the stream ended before any request line arrived.
        if ( rqstln == null ) {
            throw new IOException( "SWKS: missing request." );
        }
        final Element rqstel = SWUtil.getXMLDocElement( rqstln );
        String rtag = rqstel.getTagName();
        if ( !rtag.equals( K_REQUEST_TAG ) ) {
            throw new IOException( "SWKS: bad request tag: " + rtag );
        }
        // The two-argument form from handleRequest always passes SIGN_MODE, so there the mode
        // attribute must be exactly "sign". Only a null mode skips the check.
        if ( mode != null ) {
            // only check request mode when one specified
            String rmode = rqstel.getAttribute( MODE_ATTR );
            if ( !rmode.equals( mode ) ) {
                throw new IOException( "SWKS: bad request mode: " + rmode );
            }
        }

        return rqstel;
    }

    /**
     * KR_ACK_REPLY holds REQ_ID_VAL_TAG once, as the Req_ID value; injectRqstID replaces that
     * first occurrence.
     */
    private static final String REQ_ID_VAL_TAG = "__REQ_ID__",
                                KR_ACK_REPLY =
     "<KinectResponse responseKind=\"accept\" message=\"sign\" Client_ID=\"UEA\"  Req_ID=\"__REQ_ID__\" />";


   /**
    * replaceFirst treats the tag as a regex; the tag has no special characters, and the rqstID is
    * quoted, so a '$' or '\' in it stands for itself.
    */
   private
    String // input skeleton with REQ_ID_VAL_TAG replaced by rqstID
    injectRqstID( final String skelstr )
    {
        return skelstr.replaceFirst( REQ_ID_VAL_TAG, Matcher.quoteReplacement( rqstID ) );
    }
   
    private
    String // KReply: ACK with REQ_ID replaced by rqstID
    makeAck()
    {
        return injectRqstID( KR_ACK_REPLY );
    }

    /**
     * generate ACK plus KResponse main file
     */
    private
    void
    generateReplySequence() throws IOException
    {
        // Requires rqstID to have been set by handleRequest first.
        String ack = makeAck(); // KR_ACK
        
        // 10% reject:
        if ( 9 <= RANDOM.nextInt( 10 ) ) {
            // The first "accept" in the line is the responseKind value, which comes before the
            // injected ID. The reply therefore becomes responseKind="reject" with the rest
            // unchanged.
            ack = ack.replaceFirst( "accept", "reject" );
            sendReplyLine( ack );
            log( ": KResponse XML doc: REJECT request " + rqstID );
        }
        else {
            sendReplyLine( ack );
            log( ": KResponse XML doc: ACK for request " + rqstID );

            final BufferedReader KRRDR = getRandomResponseFileReader();

            // inject rqstID into main data and send it back as simulation
            final String[] krspnsmain = getXMLLines( KRRDR );
            KRRDR.close();
            // Only the first line, the root element after any prolog is dropped, gets the ID. A
            // placeholder anywhere else in the file stays as written.
            krspnsmain[ 0 ] = injectRqstID( krspnsmain[ 0 ] );

            // send/write main data simulation
            delay( 1500 + RANDOM.nextInt( 1500 ) );
            for ( String krln : krspnsmain )
            {
                sendReplyLine( krln );
            }
            log( ": KResponse XML doc: main data for request " + rqstID );
        }
    }

    private static final String[] GSL_TAGS =
       { "gsl-A", "gsl-B", "gsl-C" },
                                  DGS_TAGS =
       { "dgs-A", "dgs-B" };
    private static final String SAMPLE_FILE_TEMPLATE = "k-out-toy-%s.xml";

    private
    BufferedReader
    getRandomResponseFileReader()
    {
        // Only the exact, case-sensitive value "GSL" selects the three GSL samples. Any other
        // value, including an empty one, selects one of the two DGS samples.
        final String TAG = rqstSL.equals( "GSL" )
                            ? GSL_TAGS[ RANDOM.nextInt( GSL_TAGS.length ) ]
                            : DGS_TAGS[ RANDOM.nextInt( DGS_TAGS.length ) ],
                     FILE = String.format( SAMPLE_FILE_TEMPLATE, TAG );

        // For example, TAG "gsl-B" gives the resource name "k-out-toy-gsl-B.xml".
        log( ": random response file: " + FILE );
        return SWUtil.getDataResourceReader( FILE );
    }

    private
    String
    getSampleResponseFilePath() // placeholder path, not usable
    {
        final String KR_TEST_DIR = "FIXME",
                     KR_TEST_FILE = "k-sample.xml";
        return KR_TEST_DIR
	 + KR_TEST_FILE;
    }

    private
    void
    sendReplyLine( final String lnstr ) throws IOException
    {
        // Each reply ends with '\n' and is flushed at once, so the client can read it line by line
        // as it is sent.
        replyWrtr.write( lnstr );
        replyWrtr.write( '\n' );
        replyWrtr.flush();
    }

    /**
     * Empty; processRequest calls it as its final step.
     */
    public
    void
    notifyJobDone()
    {
        // Nothing at the moment.
    }

    // end Request Handling
    //
    //
    // Utility
    //

    private
    void
    delay( final int tms )
    {
        // The interrupt flag is set again after an interruption. Any later sleep on this thread
        // then throws at once, so the remaining delays of that request are skipped.
        log( ": delay t=" + tms + "ms." );
        try {
            Thread.sleep( tms );
        }
        catch ( InterruptedException ix ) {
            log( " interrupted: " + ix );
            Thread.currentThread().interrupt();
        }
    }

    private static String[]
    getXMLLines( final BufferedReader RDR ) throws IOException
    {
        ArrayList<String> xlnsal = new ArrayList<>();
        // Reads the whole resource into memory before any line is sent.
        String ln = RDR.readLine();
        while ( ln != null ) {
            xlnsal.add( ln );
            ln = RDR.readLine();
        }
        int n = xlnsal.size();
        // maybe skip "<?...?>" doc:
        int adj = 0;
        // The test uses trimmed text but the lines are kept untrimmed. For example, five lines
        // starting with "<?xml ...?>" give n=4 and adj=1, so lines two to five are returned.
        String ln0 = xlnsal.get( 0 ).trim();
        if ( ln0.startsWith( "<?" ) && ln0.endsWith( "?>" ) ) {
            --n;
            ++adj;
        }
        final String[] xlns = new String[ n ];
        for ( int i = 0; i != n; ++i ) {
            xlns[ i ] = xlnsal.get( i + adj );
        }
        return xlns;
    }

    private static String[ ]
    getXMLResourceLines( final String rpath ) throws IOException
    {
        final InputStream rins = new FileInputStream( rpath );
        final BufferedReader rrdr =
           new BufferedReader( new InputStreamReader( rins ) );
	return getXMLLines( rrdr );
    }

    // end Utility
}
