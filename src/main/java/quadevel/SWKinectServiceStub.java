/*
 * Runs a TCP server thread that stands in for the Kinect sign service. main reads an optional
 * port, lexicon size and non-local flag, builds the stub and starts it. Every constructor chains
 * into the four-argument one, which binds the ServerSocket at once. run accepts connections one at
 * a time, hands each socket that isValid allows to the SWKSRequestHandler and closes the others.
 * It stops when an IOException escapes the loop, for example after shutDown closes the server
 * socket.
 */
package quadevel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import evretec.SWLogger;
import evretec.StdSWLogger;

/**
 * Sign Wiki Kinect service replacement/dummy.
 *<p>
 * Usage:
 *<pre>
 java  quadevel.SWKinectServiceStub [ <port> ]
                                        [ <dslexmax> ]
                                        [ -nonlocalclientok ]
</pre>
 *<br> where &lt;port&gt; is the port to listen to (default is 8022) and
 *<br> where &lt;dslexmax&gt; is the maximum lexicon size to be simulated.
 */

public class SWKinectServiceStub
extends Thread
{
    //
    // Constants
    //

    static public boolean doUseGSLDictFormat = true;
    /**
     * Default lexicon size, used by main when no second argument is given and passed on to
     * SWKSHandler.
     */
    static public final int STD_DS_LEXICON_SIZE = 1046;

    static public final boolean STD_SKIP_LOCAL_CLIENT_CHECK = false;

    private static final String SERVER = "localhost";
    private static final int SIGML_PORT = 8052;
    /**
     * Gives the default port 8052 - 30 = 8022.
     */
    private static final int SWK_SERVICE_PORT_OFFSET = -30;

    // both for local and for remote users
    public static final int STD_SWK_SERVICE_PORT = SIGML_PORT + SWK_SERVICE_PORT_OFFSET;

     // just for local checking (for now)
     public static
     final int SWK_SERVICE_CHECK_PORT = 8020;

    public static final String SWKSS_TAG = "SWK Service Stub";

    //
    // End Constants
    //
    //
    // Attributes
    //

    private final SWLogger LOG;

    private void log( String msg ) { LOG.logb( msg ); }

    private void logp( String msg ) { log( SWKSS_TAG + msg ); }

    /**
     * When true, isValid accepts every client without calling checkLocal.
     */
    private final boolean ALLOW_NON_LOCAL_CLIENT;

    private final ServerSocket SERVICE_SOCKET;

    private final SWKSRequestHandler REQUEST_HANDLER;

    // end Attributes
    //
    //
    // Setup
    //

    /**
     * Run me
     */
    public static void main( String[] args )
    throws IOException
    {
        int port = STD_SWK_SERVICE_PORT,
            lexsz = STD_DS_LEXICON_SIZE;
        boolean skiplcchk = STD_SKIP_LOCAL_CLIENT_CHECK;

        if ( args != null && args.length != 0 ) {
            try {
                // An unparsable port is reported on stdout and the default is kept. The lexicon
                // size below is handled the same way.
                port = Integer.parseInt( args[ 0 ] );
            }
            catch ( NumberFormatException nfxa ) {
                System.out.println( SWKSS_TAG + " port: " + nfxa );
            }
            if ( args.length != 1 ) {
                try {
                    lexsz = Integer.parseInt( args[ 1 ] );
                }
                catch ( NumberFormatException nfxb ) {
                    System.out.println( SWKSS_TAG + " lexicon size: " + nfxb );
                }
                if ( args.length != 2 ) {
                    // The third argument must match exactly; any arguments after it are ignored.
                    if ( args[ 2 ].equals( "-nonlocalclientok" ) ) {
                        skiplcchk = true;
                    }
                }
            }
        }
        System.out.println( SWKSS_TAG + " ctor args:" );
        System.out.println( "    port=" + port
                            + "  lexsz=" + lexsz
                            + "  skiplcchk=" + skiplcchk );
        final SWKinectServiceStub swksstub =
          new SWKinectServiceStub( port, lexsz, skiplcchk );

        // start runs run() on the new thread, and main returns straight away.
        swksstub.start();
    }

    public SWKinectServiceStub( final int port, final int lexmax )
    throws IOException
    {
        this( port, lexmax, STD_SKIP_LOCAL_CLIENT_CHECK );
    }

    public SWKinectServiceStub( final int port, final int lexmax,
                                final boolean allownlc )
    throws IOException
    {
        // Builds a default SWKSHandler with the given lexicon maximum.
        this( port, new SWKSHandler( lexmax ), allownlc );
    }

    public SWKinectServiceStub( final SWKSRequestHandler swksrh )
    throws IOException
    {
        this( swksrh, STD_SKIP_LOCAL_CLIENT_CHECK );
    }

    public SWKinectServiceStub( final SWKSRequestHandler swksrh,
                                final boolean allownlc )
    throws IOException
    {
        this( STD_SWK_SERVICE_PORT, swksrh, allownlc );
    }

    public SWKinectServiceStub( final int port,
                                final SWKSRequestHandler swksrh )
    throws IOException
    {
        this( port, swksrh, STD_SKIP_LOCAL_CLIENT_CHECK );
    }

    public SWKinectServiceStub( final int port,
                                final SWKSRequestHandler swksrh,
                                final boolean allownlc )
    throws IOException
    {
        this( port, swksrh, StdSWLogger.makeSWLogger( "####  " + SWKSS_TAG ),
              allownlc );
    }

    public SWKinectServiceStub( final int port,
                                final SWKSRequestHandler swksrh,
                                final SWLogger log,
                                final boolean allownlc )
    throws IOException
    {
        LOG = log;
        ALLOW_NON_LOCAL_CLIENT = allownlc;
        // The port is bound here, so a port that is already in use makes the constructor throw
        // before the thread exists.
        SERVICE_SOCKET = new ServerSocket( port );
        logp( " port=" + port );
        REQUEST_HANDLER = swksrh;
    }

    public
    void
    shutDown() throws IOException
    {
      // Closing the socket makes a blocked accept in run throw, which ends the loop.
      SERVICE_SOCKET.close();
    }

    /**
     * Run me
     */
    @Override
    public
    void
    run()
    {
        logp( " starts." );
        Socket ccsckt;
        try {
        	while ( true )
	        {
	            // processRequest runs on this thread, so the next connection is accepted only
	            // after the current one has been fully handled.
	            ccsckt = SERVICE_SOCKET.accept();

                String CLIENT_INFO = "host: " + ccsckt.getInetAddress();
	            logp( " request accepted from " + CLIENT_INFO + " ." );
                // A rejected client's socket is closed here.
                if ( isValid( ccsckt ) ) {	
                    // The handler owns the socket from here and must close it; this loop never
                    // closes accepted sockets.
                    REQUEST_HANDLER.processRequest( ccsckt );
                }
                else {
                    ccsckt.close();
                }
	        } // request-handling loop
        } // socket-creation try
        catch ( IOException iox ) {
            // Any IOException ends the service, including one from closing a rejected client's
            // socket.
            logp( ": " + iox );
        }
        logp( " done." );
    }

    // end Setup
    //
    //
    // Utility
    //

     private
     boolean
     isValid( final Socket ccsckt )
     {
         boolean ok = ALLOW_NON_LOCAL_CLIENT;
         if ( !ok ) {
             try {
                 checkLocal( ccsckt );
                 ok = true;
             }
             catch ( IOException iox ) {
                 logp( " request check fails: " + iox );
             }
         }
         return ok;
     }

    public static
    void
    checkLocal( final Socket ccsckt ) throws IOException
    {
        final InetAddress clientaddr = ccsckt.getInetAddress(),
                          localaddr = InetAddress.getLocalHost();
        boolean ok = clientaddr.equals( localaddr );
        if ( !ok ) {
            // or a loopback address, IPv4 or IPv6:
            ok = clientaddr.isLoopbackAddress();
        }
        if ( !ok ) {
            throw new IOException( "Non-local client: " + clientaddr );
        }
    }

     /**
      * Called on the accept thread for each allowed connection. The implementer is responsible for
      * closing the socket.
      */
     public static
     interface SWKSRequestHandler 
     {
         /**
          * Handle to request: read request & generate reply or sequence thereof
          */
         void processRequest( final Socket ccsckt );
     }

    // end Utility
}
