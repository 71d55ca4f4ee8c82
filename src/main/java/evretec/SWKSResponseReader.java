/*
 * Reads a Kinect server response from a stream on its own thread and turns it into per-sign
 * candidate lists. The stream must begin with a self-closing acknowledgement element, checked for
 * the KinectResponse type, the expected Req_ID and responseKind accept. The rest of the same
 * Reader is then parsed as a KinectResponse document, whose SignResults Sign children become
 * KSignData entries. getSigns blocks until the reader thread finishes and yields null when reading
 * failed. With DO_COPY_RESPONSE set, a CopyReader keeps a copy of the text for listings and drops
 * characters below 7 before the parser sees them.
 */
package evretec;

import jautil.JATimer;

import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SWKSResponseReader {
    private static final String SWKSR_PREFIX = "####  SWKSRReader: ";
    
    public static SWKSResponseReader startNewSWKSResponseReader(
	InputStream ins, String sl, String rqstid
    ) { return new SWKSResponseReader(ins, sl, rqstid); }

    /**
     * DO_COPY_RESPONSE is read when the reader thread begins, so set it before creating a reader;
     * the listing flags take effect only when copying is on.
     */
    public static boolean
	DO_COPY_RESPONSE = false,
	DO_LIST_FULL_RESPONSE = false,
	DO_LIST_SIGN_RESULTS = false;

    private static final String K_RESPONSE = "KinectResponse";

    private final InputStream SWKSR_INPUT;
    private final String SL; // Sign Language
    private final String RQST_ID;
    private final SWLogger LOGGER;

    /**
     * Stays null unless the whole response is read and converted.
     */
    private KSignData[] kSign;

    private boolean doneSWKSRRead;
    private CopyReader copyReader;
    
    private SWKSResponseReader(InputStream kins, String sl, String rqstid) {
	SWKSR_INPUT = kins;
	SL = sl;
	RQST_ID = rqstid;
	LOGGER = StdSWLogger.makeSWLogger(SWKSR_PREFIX);
	kSign = null;
	doneSWKSRRead = false;
	copyReader = null;
	
	Thread tswksrr = new Thread() {
		public void run() { runReader(); }
	    };
	tswksrr.start();
	logp("thread started.");
    }

    public synchronized KSignData[] getSigns()
	throws InterruptedException
    {
	while (!doneSWKSRRead) wait();
	return kSign;
    }

    private synchronized void setDone() {
	doneSWKSRRead = true;
	// Wakes a thread blocked in getSigns; the flag stays true, so later calls return at once.
	notify();
    }
    
    private void runReader() {
	boolean completed = false;
	try {
	    doRunReader();
	    completed = true;
	} catch (ParserConfigurationException pcx) {
	    logp("" + pcx);
	} catch (SAXException sx) {
	    logp("" + sx);
	} catch (IOException iox) {
	    logp("" + iox);
	}
	// On success doRunReader has already called setDone; on failure the full copied text, if any,
	// is listed before waiters are released.
	if (!completed) {
	    checkListResponse(true);
	    setDone();
	}
    }

    private void checkListResponse(boolean forceall) {
	if (copyReader != null) {
	    int nbad = copyReader.getBadCount();
	    System.err.println("--------  K-server Response  --------");	    
	    System.err.println("#invalid: " + nbad);
	    boolean dofull = (forceall || DO_LIST_FULL_RESPONSE);
	    boolean dosignresults = (!dofull && DO_LIST_SIGN_RESULTS);
	    if (dofull || dosignresults) {
		String krtext = copyReader.getCopy();
		System.err.println("#input:   " + krtext.length());
		String tag = (dofull ? "Full Response" : "Sign Results");
		System.err.println("--------  " + tag + " Text  --------");
		System.err.println(dofull ? krtext : tryExtractSignResults(krtext));
	    }
	    System.err.println("----------------");
	}
    }

    private static String tryExtractSignResults(String krtext) {
	int N = "SignResults".length();
	int i = -1, j = -1;
	i = krtext.indexOf("<SignResults"); //  (may end "/>" for zero results)
	if (0 <= i) {
	    j = krtext.indexOf("</SignResults>", i + N);
	    // N + 3 is the length of "</SignResults>"; e.g. in "<R><SignResults>x</SignResults></R>",
	    // i = 3 and j = 17 + 14 = 31, giving "<SignResults>x</SignResults>".
	    if (0 <= j) j += (N + 3); // include "</" & ">"
	}
	// With no closing tag, as for a self-closing empty SignResults, j stays -1 and the whole text
	// is returned.
	return (0 < j ? krtext.substring(i, j) : krtext);
    }

    private void checkACK(String acktxt)
	throws ParserConfigurationException, SAXException, IOException
    {
	Element ackel = SWUtil.getXMLDocElement(acktxt);
	SWUtil.checkElType(ackel, K_RESPONSE);
	SWUtil.checkAttr(ackel, "Req_ID", RQST_ID);
	SWUtil.checkAttr(ackel, "responseKind", "accept");
	logp("ACK is OK.");
    }
    
    private void doRunReader()
	throws ParserConfigurationException, SAXException, IOException
    {
	JATimer tmr = new JATimer();
	// The ACK and the main document share one Reader, so characters it has already decoded are not
	// lost between the two reads.
	Reader iswkrdr = new InputStreamReader(SWKSR_INPUT);
	copyReader = (DO_COPY_RESPONSE ? new CopyReader(iswkrdr): null);
	Reader swkrdr = (copyReader != null ? copyReader : iswkrdr);

	// The ACK is read one character at a time, so the Reader stops just after its "/>" and the
	// parser starts at the main document.
	String acktxt = readEmptyEl(swkrdr); // might be blank line(s) first
	logp("Got ACK element text: " + acktxt);
	checkACK(acktxt);
	
	InputSource SWK_SRC = new InputSource(swkrdr);
	Element docel = SWUtil.getXMLDocElement(SWK_SRC);
	tmr.showTimeMS("####  SWKSRR get main <KinectResponse> DOM: t");
	// Listed after parsing, so the copy holds everything the parser consumed.
	checkListResponse(false);
	SWUtil.checkElType(docel, K_RESPONSE);
	SWUtil.checkAttr(docel, "Req_ID", RQST_ID);

	Element SR_EL = SWUtil.getFirstChildEl(docel, "SignResults");
	ArrayList<Element>
	    SIGN_ELS = SWUtil.getChildEls(SR_EL, "Sign");
	kSign = convertKSignElements(SIGN_ELS, SL);
	tmr.showTimeMS("####  SWKSRR total:   t");
	setDone();
	logp("reader done.");
    }

    private static KSignData[] convertKSignElements(
	ArrayList<Element> SIGN_ELS, String SL
    ) throws IOException {
	// "GSL" items carry sessionID and index attributes; for any other sign language each item
	// carries dgsTypeID instead.
	boolean IS_GSL = (SL.equals("GSL"));
	int N = SIGN_ELS.size();
	KSignData[] signs = new KSignData[N];
	for (int i = 0; i != N; i++) {
	    Element S_EL_i = SIGN_ELS.get(i);
	    ArrayList<Element>
		ITEM_ELS_i = SWUtil.getChildEls(
		    S_EL_i,
		    "SLTItem", "Item");
	    int K = ITEM_ELS_i.size();
	    KSLexItem[] items = new KSLexItem[K];
	    for (int j = 0; j != K; j++) {
		Element ITEM_j = ITEM_ELS_i.get(j);
		double conf = SWUtil.doubleAttrib("confidence", ITEM_j);
		if (IS_GSL) {
		    int sid = SWUtil.intAttrib("sessionID", ITEM_j);
		    int ix = SWUtil.intAttrib("index", ITEM_j);
		    items[j] = new KSLexItem(sid, ix, conf);
		} else {
		    int tid = SWUtil.intAttrib("dgsTypeID", ITEM_j);
		    items[j] = new KSLexItem(tid, conf);
		}
	    }
	    signs[i] = new KSignData(items);
	}
	return signs;
    }
    
    // Skips blank lines, then collects lines of an element up to one ending "/>"
    private static String getACKText(Reader rdr) throws IOException {
	String acktxt = "";
	String ln = readLine(rdr);
	while (ln != null && ln.length() == 0) {
	    ln = readLine(rdr);
	}
	if (ln != null && ln.startsWith("<")) {
	    acktxt = ln;
	    while (!ln.endsWith("/>")) {
		ln = readLine(rdr);
		acktxt += ln;
	    }
	}
	return acktxt;
    }

    /**
     * Returns the text up to the next newline or end of stream, trimmed so a carriage return is
     * dropped; at end of stream it returns an empty string, never null.
     */
    private static final String readLine(Reader rdr) throws IOException {
	StringBuilder lnbuf = new StringBuilder();
	int ch = rdr.read();
	while (0 <= ch && ((char) ch) != '\n') {
	    lnbuf.append((char) ch);
	    ch = rdr.read();
	}
	return lnbuf.toString().trim();
    }
    
    private static final String readEmptyEl(Reader rdr) throws IOException {
	StringBuilder elbuf = new StringBuilder();
	int ch = rdr.read();
	// Text before the first '<' is kept and only trimmed at the end, so any non-blank text there
	// becomes part of the result.
	while (0 <= ch && ((char) ch) != '<') {
	    elbuf.append((char) ch);
	    ch = rdr.read();
	}
	if (0 <= ch) elbuf.append((char) ch);
	int prevch = ch;
	ch = rdr.read();
	boolean gotendel = false;
	// Stops only at "/>", so the element must be self-closing, because a '>' without a '/' before
	// it keeps the loop reading; e.g. "\n<Ack x='1'/>" yields "<Ack x='1'/>".
	while (0 <= ch && !gotendel) {
	    elbuf.append((char) ch);
	    if (prevch == '/') {
		gotendel = ((char) ch) == '>';
	    }
	    if (!gotendel) {
		prevch = ch;
		ch = rdr.read();
	    }
	}
	return elbuf.toString().trim();
    }

    private static final class CopyReader extends FilterReader {
	private StringBuilder copyBuf;
	private int nIn, nBad;
	public CopyReader(Reader in) {
	    super(in);
	    copyBuf = new StringBuilder();
	    nIn = 0;
	    nBad = 0;
	}

	private final int readOriginal() throws IOException {
	    return in.read();
	}

	private final void addItemToBuffer(int ich) {
	    copyBuf.append((char) ich);
	    nIn++;
	}

	/**
	 * Codes 0 through 6 count as bad.
	 */
	private static final boolean isBad(char ch) { return ch < 0x0007; }
	
	public int read() throws IOException {
	    int i = readOriginal();
	    // Bad characters are counted and copied but skipped, so the caller gets the next good
	    // character or -1.
	    while (0 <= i && isBad((char) i)) {
		System.out.println(SWKSR_PREFIX + "Bad character at ix " + nIn + ", val=" + i);
		nBad++;
		addItemToBuffer(i);
		i = readOriginal();
	    }
	    if (0 <= i) addItemToBuffer(i);
	    return i;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {
	    int i = in.read(cbuf, off, len);
	    if (0 < i) {
		// The copy takes the raw block, bad characters included, before compaction.
		copyBuf.append(cbuf, off, i);
		int ii = checkFixBuf(cbuf, off, len, i);
		nIn += i;
		i = ii;
	    }
	    return i;
	}

	/**
	 * Removes bad characters from the i just read and returns how many good ones remain at off;
	 * e.g. with five read and one bad at index 2, the characters at 3 and 4 move to 2 and 3, and 4
	 * is returned.
	 */
	private final int checkFixBuf(char[] cbuf, int off, int len, int i) throws IOException {
	    int nOK = i;
	    ArrayList<Integer> badixs = new ArrayList<Integer>();
	    for (int j = 0; j != i; j++) {
		if (isBad(cbuf[off+j])) {
		    badixs.add(Integer.valueOf(j));
		    System.out.println(SWKSR_PREFIX + "Bad character at"
			+ " ix " + (nIn + j)
			+ ", val=" + ((int) cbuf[off+j]));
		}
	    }
	    int NB = badixs.size();
	    if (NB != 0) {
		nBad += NB;
		Iterator<Integer> biter = badixs.iterator();
		int itgt = biter.next().intValue();
		int isrc = itgt;
		// itgt is the next free slot, and isrc walks each run between one bad index and the next,
		// copying it down.
		while (isrc != i) {
		    isrc++;
		    int istop = (biter.hasNext() ? biter.next().intValue() : i);
		    while (isrc != istop) {
			cbuf[off+itgt] = cbuf[off+isrc];
			itgt++;
			isrc++;
		    }
		}
		// The freed tail is refilled only when the underlying read filled the whole request, using
		// the filtering read() one character at a time until full or end of stream.
		if (i == len) {
		    boolean eos = false;
		    while (!eos && itgt != len) {
			int ich = read();
			if (ich < 0) {
			    eos = true;
			} else {
			    cbuf[off+itgt] = (char) ich;
			    itgt++;
			}
		    }
		}
		nOK = itgt;
	    }
	    return nOK;
	}
	
	public String getCopy() { return copyBuf.toString(); }
	public int getBadCount() { return nBad; }
    }
    
    private final void log(String msg) { LOGGER.log(msg); }
    private final void logp(String msg) { LOGGER.logp(msg); }
    private final void logb(String msg) { LOGGER.logb(msg); }
    
    public static final class KSignData {
	/**
	 * Candidates for one recognized sign, one entry per item element of its Sign element.
	 */
	public final KSLexItem[] KSLEX_ITEMS;
	public KSignData(KSLexItem[] items) {
	    KSLEX_ITEMS = items;
	}
    }

    /**
     * -1 marks the fields that do not apply: DGS_TYPE_ID for GSL items, and SESSION_ID and IX_IN_S
     * for DGS items.
     */
    public static final class KSLexItem {
	public final int SESSION_ID; // GSL
	public final int IX_IN_S; // GSL
	public final int DGS_TYPE_ID; // DGS
	/**
	 * Holds the item's confidence attribute.
	 */
	public final double WEIGHT;
	
	public KSLexItem(int sid, int ix, double wt) {
	    this(sid, ix, -1, wt);
	}
	
	public KSLexItem(int dtid, double wt) {
	    this(-1, -1, dtid, wt);
	}
	
	public KSLexItem(int sid, int ix, int dtid, double wt) {
	    SESSION_ID = sid;
	    IX_IN_S = ix;
	    DGS_TYPE_ID = dtid;
	    WEIGHT = wt;
	}
    }
}
