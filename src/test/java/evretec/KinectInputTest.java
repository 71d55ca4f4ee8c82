package evretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quadevel.SWKinectServiceStub;

/**
 * Kinect sign input, against the server stand-in on the port the applet uses. The stand-in
 * rejects about one request in ten: a test that meets a reject asks again.
 */
public class KinectInputTest {

  private static final int TRIES = 20;

  private static SWKinectServiceStub server;

  @BeforeClass
  public static void startServer() throws Exception {
    server = new SWKinectServiceStub(8022, SWKinectServiceStub.STD_DS_LEXICON_SIZE);
    server.start();
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.shutDown();
  }

  private static List<String> serve(String request) throws Exception {
    try (Socket s = new Socket("localhost", 8022)) {
      s.setSoTimeout(10000);
      Writer w = new OutputStreamWriter(s.getOutputStream());
      w.write(request + "\n");
      w.flush();
      BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8"));
      List<String> lns = new ArrayList<String>();
      for (String ln = r.readLine(); ln != null; ln = r.readLine()) {
        lns.add(ln);
      }
      return lns;
    }
  }

  @Test
  public void serverStandInAcksAndSendsASampleResponse() throws Exception {
    List<String> lns = null;
    for (int t = 0; t != TRIES && (lns == null || lns.size() == 1); t++) {
      lns = serve("<KinectRequest mode=\"sign\" signLanguage=\"GSL\" Req_ID=\"T7\" />");
      assertTrue(lns.get(0), lns.get(0).matches(
          "<KinectResponse responseKind=\"(accept|reject)\" .* Req_ID=\"T7\" />"));
      assertEquals(lns.get(0).contains("reject"), lns.size() == 1);
    }
    assertTrue(lns.get(1), lns.get(1).startsWith("<KinectResponse ")
        && lns.get(1).contains("Req_ID=\"T7\""));
    assertTrue(lns.toString(), lns.contains("  <SignResults>"));
    // An id with '$' or '\' goes into the reply as it stands.
    lns = serve("<KinectRequest mode=\"sign\" signLanguage=\"DGS\" Req_ID=\"T$1\\\" />");
    assertTrue(lns.get(0), lns.get(0).endsWith(" Req_ID=\"T$1\\\" />"));
  }

  /** Runs page operations, keeping what is printed, the page's calls among it. */
  private static class Page {
    private final PrintStream out = System.out;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private final EvreTecApplet applet;

    Page() {
      System.setOut(new PrintStream(buf, true));
      applet = EvreTecAppletTest.initApplet();
    }

    String[] op(String op, String... args) {
      return applet.evreTecOp(op, args);
    }

    /** Waits for the page's swKinectInputDone call for the request. */
    String inputDone(String rqstid) throws InterruptedException {
      String call = "swKinectInputDone(\"" + rqstid + "\", ";
      for (int t = 0; t != 100; t++) {
        for (String ln : buf.toString().split("\n")) {
          if (ln.startsWith(call)) {
            return ln.substring(call.length(), ln.length() - 1);
          }
        }
        Thread.sleep(100);
      }
      return null;
    }

    void stop() {
      applet.stop();
      applet.destroy();
      System.setOut(out);
    }
  }

  private Page page;

  @After
  public void stopPage() {
    if (page != null) {
      page.stop();
    }
  }

  private static final String REJECTED = "\"FAIL: Kinect input aborted/failed.\"";

  @Test
  public void kinectInputReachesThePageWithLexiconIds() throws Exception {
    page = new Page();
    List<String> gsl = Arrays.asList(
        "\"OK\", \"2\", \"2 : 12_0.82; 103_0.11\", \"1 : 610_0.64\"",
        "\"OK\", \"1\", \"1 : 116_0.9\"",
        "\"OK\", \"3\", \"3 : 75_0.5; 402_0.3; 740_0.2\", \"1 : 183_0.75\","
            + " \"2 : 296_0.6; 27_0.4\"");
    List<String> dgs = Arrays.asList(
        "\"OK\", \"2\", \"3 : 100_0.7; 761_0.2; 762_0.2\", \"1 : 866_0.85\"",
        "\"OK\", \"1\", \"4 : 761_0.55; 762_0.55; 212_0.25; 100_0.1\"");
    int n = 0;
    for (String sl : new String[] {"GSL", "DGS"}) {
      String done = REJECTED;
      for (int t = 0; t != TRIES && done.equals(REJECTED); t++, n++) {
        assertArrayEquals(new String[] {"OK", "KSigns_" + n},
            page.op("swopRequestKinectInputSequence", sl));
        done = page.inputDone("KSigns_" + n);
      }
      assertTrue(done, (sl.equals("GSL") ? gsl : dgs).contains(done));
    }
  }

  @Test
  public void cancelledInputIsDroppedAndTheNextOneDelivered() throws Exception {
    page = new Page();
    String[] cancel = null;
    int n = 0;
    for (int t = 0; t != TRIES; t++, n++) {
      // A reject can be answered before the cancel comes: then there is nothing to cancel.
      page.op("swopRequestKinectInputSequence", "GSL");
      cancel = page.op("swopCancelKinectInput", "KSigns_" + n);
      assertTrue(cancel[0], cancel[0].equals("OK") || cancel[0].equals(
          "FAIL: Kinect input not active.") && page.inputDone("KSigns_" + n).equals(REJECTED));
      if (cancel[0].equals("OK")) {
        break;
      }
    }
    assertArrayEquals(new String[] {"OK"}, cancel);
    assertArrayEquals(new String[] {"OK", "KSigns_" + (n + 1)},
        page.op("swopRequestKinectInputSequence", "GSL"));
    // The server answers one request at a time, so the cancelled one's answer came first.
    assertTrue(page.inputDone("KSigns_" + (n + 1)) != null);
    assertTrue(page.buf.toString(), !page.buf.toString().contains("(\"KSigns_" + n + "\""));
  }

  @Test
  public void testClientMakesAsManyCallsAsItIsTold() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      EvreTecApplet.main(new String[] {"1", "localhost"});
    } finally {
      System.setOut(out);
    }
    String text = buf.toString();
    assertTrue(text, text.contains("Number of K-server test calls: 1\n"));
    assertTrue(text, text.matches("(?s).*kInputDone\\(\\): KSigns_0  ----\n0: \"(OK\"\n1: \"\\d"
        + "|FAIL: Kinect input aborted/failed\\.)\".*"));
    assertTrue(text, !text.contains("KSigns_1"));
  }

  @Test
  public void kinectServiceTakesOneActiveRequest() {
    KinectService ks = new KinectService(null, "localhost");
    assertArrayEquals(new String[] {"FAIL: XXX is not supported."},
        ks.doStartKinectInputSequence(new String[] {"XXX"}));
    assertArrayEquals(new String[] {"FAIL: Kinect input request should have exactly one argument."},
        ks.doStartKinectInputSequence(new String[0]));
    assertEquals("KSigns_0", ks.nextKRequest());
    assertArrayEquals(new String[] {"FAIL: Kinect input already active."},
        ks.doStartKinectInputSequence(new String[] {"GSL"}));
    assertArrayEquals(new String[] {"FAIL: Expected request id was \"KSigns_0\"."},
        ks.doCancelKinectInput(new String[] {"KSigns_3"}));
    assertArrayEquals(new String[] {"FAIL: Kinect input not active."},
        ks.doCancelKinectInput(new String[] {"KSigns_0"}));
    assertEquals("KSigns_1", ks.nextKRequest());
    assertArrayEquals(new String[] {"OK"}, ks.doCancelKinectInput(new String[] {"KSigns_1"}));
  }

  private static SWKSResponseReader.KSignData[] read(String response) throws Exception {
    return SWKSResponseReader.startNewSWKSResponseReader(
        new ByteArrayInputStream(response.getBytes("utf-8")), "GSL", "R1").getSigns();
  }

  private static final String ACK =
      "<KinectResponse responseKind=\"accept\" Client_ID=\"UEA\" Req_ID=\"R1\" />\n";

  @Test
  public void responseReaderChecksTheAckAndTheRequestId() throws Exception {
    String main = "<KinectResponse Req_ID=\"R1\"><SignResults><Sign>"
        + "<SLTItem sessionID=\"2\" index=\"1\" confidence=\"0.5\"/></Sign></SignResults>"
        + "</KinectResponse>";
    assertEquals(2, read(ACK + main)[0].KSLEX_ITEMS[0].SESSION_ID);
    assertNull(read(ACK.replace("accept", "reject") + main));
    assertNull(read(ACK + main.replace("R1", "R2")));
  }

  @Test
  public void responseReaderDropsCharactersBelow07FromItsCopy() throws Exception {
    boolean copy = SWKSResponseReader.DO_COPY_RESPONSE;
    SWKSResponseReader.DO_COPY_RESPONSE = true;
    try {
      SWKSResponseReader.KSignData[] signs = read("\u0001" + ACK
          + "<KinectResponse Req_ID=\"R1\">\u0002<SignResults>\u0003\u0004<Sign>"
          + "<Item sessionID=\"4\" index=\"9\" confidence=\"0.25\"/></Sign><Sign/>"
          + "</SignResults></KinectResponse>\u0005");
      assertEquals(2, signs.length);
      assertEquals(9, signs[0].KSLEX_ITEMS[0].IX_IN_S);
      assertEquals(0.25, signs[0].KSLEX_ITEMS[0].WEIGHT, 0);
      assertEquals(0, signs[1].KSLEX_ITEMS.length);
    } finally {
      SWKSResponseReader.DO_COPY_RESPONSE = copy;
    }
  }

  @Test
  public void dgsTypeMissingFromTheMapGivesNoItems() throws Exception {
    SWKinectServiceStub dgs = new SWKinectServiceStub(8023, ccsckt -> {
      try (Writer w = new OutputStreamWriter(ccsckt.getOutputStream(), "utf-8")) {
        new BufferedReader(new InputStreamReader(ccsckt.getInputStream())).readLine();
        w.write(ACK + "<KinectResponse Req_ID=\"R1\"><SignResults><Sign>"
            + "<Item dgsTypeID=\"999\" confidence=\"0.5\"/><Item dgsTypeID=\"7\" confidence=\"0.4\"/>"
            + "</Sign></SignResults></KinectResponse>\n");
      } catch (IOException iox) {
        throw new UncheckedIOException(iox);
      }
    });
    dgs.start();
    try {
      EvreTecApplet.KinectInputItem[][] kin =
          new SWKinectInSession("localhost", 8023, null, "DGS", "R1").getKInput();
      assertEquals(1, kin[0].length);
      assertEquals(100, kin[0][0].CONCEPT_ID);
    } finally {
      dgs.shutDown();
    }
  }

  @Test
  public void lexiconMappingsMoveTheOnFootSignAndAreInverse() {
    assertEquals(609, FixDSLexMappings.dsLex2fcHNS(116));
    assertEquals(199, FixDSLexMappings.dsLex2fcHNS(200));
    assertEquals(700, FixDSLexMappings.dsLex2fcHNS(700));
    assertEquals(116, FixDSLexMappings.gslDict2dsLex(42, 21));
    assertEquals(42, FixDSLexMappings.dsLex2gslDictSID(116));
    assertEquals(21, FixDSLexMappings.dsLex2gslDictSIndex(116));
    assertEquals(26, FixDSLexMappings.gslDict2fcHNS(2, 1));
    assertEquals(610, FixDSLexMappings.gslDict2fcHNS(25, 9));
    for (int d = 1; d <= FixDSLexMappings.DS_LEX_ID_LAST; d++) {
      assertEquals(d, FixDSLexMappings.fcHNS2dsLex(FixDSLexMappings.dsLex2fcHNS(d)));
      int sid = FixDSLexMappings.dsLex2gslDictSID(d);
      int ix = FixDSLexMappings.dsLex2gslDictSIndex(d);
      assertTrue(1 <= sid && sid <= 42 && 1 <= ix && ix <= 25 && (sid < 42 || ix <= 21));
      assertEquals(d, FixDSLexMappings.gslDict2dsLex(sid, ix));
    }
  }
}
