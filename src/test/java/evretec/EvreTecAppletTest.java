/*
 * Drives an EvreTecApplet through evreTecOp, as the page's script would, and checks the string
 * arrays it returns. Each result has "OK" or a "FAIL: ..." message first, and the payload follows
 * it. Every test gets a fresh applet with a stub and init(), and it is stopped and destroyed
 * afterwards. Helpers build hns_sign texts from symbol names and read the symbol sequence back, so
 * conversions and posture edits are compared as space-joined symbol lists. Some operations depend
 * on an earlier call: a posture update needs the get just before it, and a SiGML+ conversion uses
 * the document left by the preceding EvreTecML conversion.
 */
package evretec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The page's operations, called as the page's JavaScript calls them, on an applet that has its
 * tag and has been init()ed.
 */
@SuppressWarnings("removal")
public class EvreTecAppletTest {

  /**
   * A two-handed sign whose first symbol is the symmetry mark, so the tests below expect "2" hands
   * and "both" from it. Several tests reuse it as a sign that converts without errors.
   */
  static final String HOUSE = "<hns_sign gloss=\"HOUSE\"><hamnosys_manual><hamsymmlr/>"
      + "<hamflathand/><hamextfingeru/><hampalmd/><hamshoulders/><hammoveo/></hamnosys_manual>"
      + "</hns_sign>";

  /**
   * Replaced before every test, so a posture get or an EvreTecML document kept by one test can
   * never serve another.
   */
  private EvreTecApplet applet;

  /**
   * Static so that KinectInputTest's Page can build its applet the same way.
   */
  static EvreTecApplet initApplet() {
    EvreTecApplet applet = new EvreTecApplet();
    // The stub reports an active applet and answers null for both URLs, every parameter and the
    // context, so the applet runs as if its tag had no parameters.
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    // Called after setStub, so init() already sees the stub.
    applet.init();
    return applet;
  }

  @Before
  public void setUp() {
    applet = initApplet();
  }

  @After
  public void tearDown() {
    applet.stop();
    applet.destroy();
  }

  /**
   * The varargs become the args array, and a call with no extra arguments passes an empty array;
   * that empty array is what the arg-count checks in badCallsFail see.
   */
  private String[] op(String op, String... args) {
    return applet.evreTecOp(op, args);
  }

  /**
   * Each name becomes an empty element inside hamnosys_manual; for example hns("A", "hamfist")
   * gives <hns_sign gloss="A"><hamnosys_manual><hamfist/></hamnosys_manual></hns_sign>.
   */
  private static String hns(String gloss, String... syms) {
    StringBuilder man = new StringBuilder();
    for (String sym : syms) {
      man.append('<').append(sym).append("/>");
    }
    return "<hns_sign gloss=\"" + gloss + "\"><hamnosys_manual>" + man
        + "</hamnosys_manual></hns_sign>";
  }

  /** The symbol names of an hns_sign text, joined by spaces. */
  private static String symbols(String hsign) {
    // 17 is the length of "<hamnosys_manual>", so the text taken starts just after that opening
    // tag and ends before the closing tag.
    String man = hsign.substring(hsign.indexOf("<hamnosys_manual>") + 17,
        hsign.indexOf("</hamnosys_manual>"));
    // Each run of brackets, slashes and whitespace becomes one space; for example
    // "<hamfist/><hammoveo/>" becomes " hamfist hammoveo ", which trim() turns into "hamfist
    // hammoveo".
    return man.replaceAll("[<>/\\s]+", " ").trim();
  }

  @Test
  public void readinessPollAnswersTrueOnceInitIsDone() {
    // An applet with no stub that was never init()ed still answers the poll with "OK", but the
    // value it gives is "false".
    assertArrayEquals(new String[] {"OK", "false"},
        new EvreTecApplet().evreTecOp("swopTestSWSPAReady", new String[0]));
    assertArrayEquals(new String[] {"OK", "true"}, op("swopTestSWSPAReady"));
  }

  @Test
  public void signTimesComeFromTheAnimation() {
    String sign = hns("A", "hamflathand", "hamextfingeru", "hampalmd", "hamchest", "hammoveo");
    // The two times come back as strings with three decimals, not as numbers.
    assertArrayEquals(new String[] {"OK", "0.330", "1.670"}, op("swopGetSignTimes", sign));
  }

  @Test
  public void signHandsTellTwoOneOrNoHands() {
    assertArrayEquals(new String[] {"OK", "2"}, op("swopGetSignHands", HOUSE));
    assertArrayEquals(new String[] {"OK", "S"},
        op("swopGetSignHands", hns("ONE", "hamfist", "hamextfingeru", "hamchest")));
    assertArrayEquals(new String[] {"OK", "0"}, op("swopGetSignHands",
        "<hns_sign gloss=\"NOD\"><hamnosys_nonmanual/></hns_sign>"));
    // A gestural sign with split_handconfig still counts as two hands, although swopSignG2H fails
    // on it in signsThatCannotBeConvertedFail.
    assertArrayEquals(new String[] {"OK", "2"}, op("swopGetSignHands",
        "<hamgestural_sign gloss=\"G\"><sign_manual><split_handconfig/></sign_manual>"
            + "</hamgestural_sign>"));
  }

  @Test
  public void hamNoSysToGesturalAndBack() {
    String[] h2g = op("swopSignH2G", HOUSE);
    assertEquals("OK", h2g[0]);
    String gsign = h2g[1];
    assertTrue(gsign, gsign.startsWith("<hamgestural_sign gloss=\"HOUSE\">"));
    assertTrue(gsign, gsign.contains("<sign_manual both_hands=\"true\">"));
    assertTrue(gsign, gsign.contains(
        "<handconfig extfidir=\"u\" handshape=\"flat\" palmor=\"d\"/>"));
    assertTrue(gsign, gsign.contains("<location_bodyarm location=\"shoulders\"/>"));
    assertTrue(gsign, gsign.contains("<directedmotion direction=\"o\"/>"));

    // Converting the gestural text back must give the same six symbols in the same order, so the
    // symmetry mark and the motion survive the round trip.
    String[] g2h = op("swopSignG2H", gsign);
    assertEquals("OK", g2h[0]);
    assertTrue(g2h[1], g2h[1].startsWith("<hns_sign gloss=\"HOUSE\">"));
    assertEquals("hamsymmlr hamflathand hamextfingeru hampalmd hamshoulders hammoveo",
        symbols(g2h[1]));
  }

  @Test
  public void initialPostureIsReadThenEdited() {
    String[] parts = op("swopGetInitPostureParts", HOUSE);
    // Index 1 gives the hands, indexes 2 to 8 give the seven posture parts, and an empty string
    // marks a part the sign lacks; index 6 holds the palm and index 7 the location.
    assertArrayEquals(new String[] {"OK", "both", "hamflathand", "", "", "hamextfingeru",
        "hampalmd", "hamshoulders", ""}, parts);

    // The seven arguments match result indexes 2 to 8 of the get. hamsymmlr and hammoveo are not
    // among the parts, yet they carry over from the sign that was got. The trailing underscore in
    // "hamlrat_" puts hamlrat before the location.
    String[] upd = op("swopUpdateInitPostureParts", "hamfist", "", "", "hamextfingeru",
        "hampalmd", "hamchest", "hamlrat_");
    assertEquals("OK", upd[0]);
    assertEquals("hamsymmlr hamfist hamextfingeru hampalmd hamlrat hamchest hammoveo",
        symbols(upd[1]));
  }

  @Test
  public void initialPostureEditsKeepBetweenValuesAndSides() {
    String sign = hns("C", "hamfinger2", "hambetween", "hamflathand", "hamfingerbendmod",
        "hamextfingerol", "hampalmdl", "hamchest", "hambetween", "hamstomach", "hamlrbeside",
        "hamcircleo");
    // A part can hold several symbols, joined by spaces. The side value read from the sign starts
    // with an underscore because hamlrbeside stands after the location.
    assertArrayEquals(new String[] {"OK", "bh_bl", "hamfinger2 hambetween hamflathand",
        "hamfingerbendmod", "", "hamextfingerol", "hampalmdl", "hamchest hambetween hamstomach",
        "_hamlrbeside"}, op("swopGetInitPostureParts", sign));

    // "NONE" in the second slot drops the symbols after hamfinger2 in the handshape. In the
    // expected result, hamthumbopenmod from the third slot comes after the palm, and hamneck
    // replaces all three symbols of the location.
    String[] upd = op("swopUpdateInitPostureParts", "hamfinger2", "NONE", "hamthumbopenmod",
        "hamextfingerol", "hampalmdl", "hamneck", "hamlrat_");
    assertEquals("hamfinger2 hamextfingerol hampalmdl hamthumbopenmod hamlrat hamneck hamcircleo",
        symbols(upd[1]));
  }

  @Test
  public void newLocationGoesIntoTheInitialPosture() {
    // The sign that is got has no location, so the update must insert hamchest, and the insertion
    // point is checked below.
    op("swopGetInitPostureParts", hns("X", "hamflathand", "hamextfingeru", "hampalmd",
        "hammoveo"));
    String[] upd = op("swopUpdateInitPostureParts", "hamflathand", "", "", "hamextfingeru",
        "hampalmd", "hamchest", "");
    assertEquals("hamflathand hamextfingeru hampalmd hamchest hammoveo", symbols(upd[1]));
    // A fresh get of the updated sign finds hamchest in the location slot, index 7.
    assertEquals("hamchest", op("swopGetInitPostureParts", upd[1])[7]);
  }

  @Test
  public void newHandConfigGoesBeforeTheFirstMotion() {
    // The sign has neither a palm nor a location, so the new palm has to go in ahead of hammoveo.
    op("swopGetInitPostureParts", hns("Y", "hamflathand", "hamextfingeru", "hammoveo"));
    String[] upd = op("swopUpdateInitPostureParts", "hamflathand", "", "", "hamextfingeru",
        "hampalmu", "", "");
    assertEquals("hamflathand hamextfingeru hampalmu hammoveo", symbols(upd[1]));
    assertEquals("hampalmu", op("swopGetInitPostureParts", upd[1])[6]);

    // A new handconfig and a new location in one update keep that order before the motion.
    op("swopGetInitPostureParts", hns("T", "hamflathand", "hamextfingeru", "hammoveo"));
    upd = op("swopUpdateInitPostureParts", "hamflathand", "", "", "hamextfingeru", "hampalmd",
        "hamchest", "");
    assertEquals("hamflathand hamextfingeru hampalmd hamchest hammoveo", symbols(upd[1]));
    String[] ipp = op("swopGetInitPostureParts", upd[1]);
    assertEquals("hampalmd", ipp[6]);
    assertEquals("hamchest", ipp[7]);
  }

  @Test
  public void badCallsFail() {
    // Each failure is a one-element array that holds only the message.
    assertArrayEquals(new String[] {"FAIL: unknown sw OP code"}, op("swopNoSuchOp"));
    assertArrayEquals(new String[] {"FAIL: wrong arg-count for sw OP"}, op("swopSignH2G"));
    assertArrayEquals(new String[] {"FAIL: wrong arg-count for sw OP"},
        op("swopTestSWSPAReady", "x"));
    // The get comes first so that the update fails on its argument count, which the message
    // reports, and not on a missing get.
    op("swopGetInitPostureParts", HOUSE);
    assertArrayEquals(new String[] {"FAIL: updateIPPs(): wrong argument count: 1"},
        op("swopUpdateInitPostureParts", "hamfist"));
  }

  @Test
  public void signsThatCannotBeConvertedFail() {
    // The same truncated text gives a different message from each operation.
    assertArrayEquals(new String[] {"FAIL: Invalid HNS Sign."}, op("swopGetSignHands", "<hns_"));
    assertTrue(op("swopSignH2G", "<hns_")[0].startsWith("FAIL: Error count:1."));
    assertTrue(op("swopGetSignTimes", "<hns_")[0].startsWith("FAIL: "));

    // An unknown symbol fails the conversion with a one-element result whose message names that
    // symbol.
    String[] unknown = op("swopSignH2G", hns("U", "hamflathand", "hamwiggle"));
    assertEquals(1, unknown.length);
    assertTrue(unknown[0], unknown[0].startsWith("FAIL: Error count:1."));
    assertTrue(unknown[0], unknown[0].contains("hamwiggle"));
    assertTrue(op("swopGetInitPostureParts", hns("U", "hamwiggle"))[0].startsWith("FAIL"));

    // swopSignG2H accepts gestural signs only, so a HamNoSys sign fails before any conversion.
    assertArrayEquals(new String[] {"FAIL: Sign is not gestural SiGML."},
        op("swopSignG2H", HOUSE));
    String[] split = op("swopSignG2H", "<hamgestural_sign gloss=\"G\"><sign_manual>"
        + "<split_handconfig/></sign_manual></hamgestural_sign>");
    assertTrue(split[0], split[0].startsWith("FAIL") && split[0].contains("split_handconfig"));
  }

  @Test
  public void updateNeedsAGetJustBeforeIt() {
    // A get allows one update: before any get the update fails, right after one it succeeds, and a
    // second update in a row fails again.
    String[] args = {"hamfist", "", "", "hamextfingeru", "hampalmd", "hamchest", ""};
    assertArrayEquals(new String[] {"FAIL: Cannot update: there is no valid getIPPs() sign."},
        op("swopUpdateInitPostureParts", args));
    op("swopGetInitPostureParts", HOUSE);
    assertEquals("OK", op("swopUpdateInitPostureParts", args)[0]);
    assertTrue(op("swopUpdateInitPostureParts", args)[0].startsWith("FAIL: Cannot update"));
  }

  /**
   * Two lexentry signs in document order: a top-level one with lead time 0.4 and duration 1.2, and
   * one inside an enum item with duration 0.9 and no lead time.
   */
  static final String PAGE = "<EvreTecML><segment>"
      + "<sign kind=\"lexentry\" lexid=\"100\" naturalLeadTime=\"0.4\" naturalDuration=\"1.2\"/>"
      + "<structure name=\"enum\"><struct_arg name=\"item\">"
      + "<sign kind=\"lexentry\" lexid=\"7\" naturalDuration=\"0.9\"/>"
      + "</struct_arg></structure></segment></EvreTecML>";

  @Test
  public void evreTecMLBecomesLimEvreTecMLThenSiGML() {
    String signa = hns("A", "hamfist");
    String signb = hns("B", "hamflathand");
    // One sign text per sign, in document order, joined by the separator line
    // "#@#@__swsign__@#@#".
    String[] lim = op("swopEvreTecMLToLimEvreTecML", PAGE,
        signa + "\n#@#@__swsign__@#@#\n" + signb);
    assertEquals("OK", lim[0]);
    assertEquals("", lim[1]);
    // The first duration is 0.4 + 1.2 = 1.6, lead time plus duration; the second sign has no lead
    // time, so its duration stays 0.9.
    assertTrue(lim[2], lim[2].contains("<sign_event duration=\"1.6000\" signIndex=\"0\"/>"));
    assertTrue(lim[2], lim[2].contains("<sign_event duration=\"0.9000\" signIndex=\"1\"/>"));

    // Takes no arguments and works on the document kept by the previous conversion; the given sign
    // texts appear in order, signa before signb.
    String[] sigml = op("swopLimEvreTecMLToSiGMLPlus");
    assertEquals(2, sigml.length);
    assertTrue(sigml[1], sigml[1].startsWith("<?xml") && sigml[1].endsWith("</sigml>\n"));
    assertTrue(sigml[1], 0 < sigml[1].indexOf(signa)
        && sigml[1].indexOf(signa) < sigml[1].lastIndexOf(signb));
    // Each EvreTecML conversion serves one SiGML+ conversion.
    assertArrayEquals(new String[] {"FAIL: No current EvreTecML document."},
        op("swopLimEvreTecMLToSiGMLPlus"));
  }

  @Test
  public void evreTecMLWithOtherSignCountGivesNoLimEvreTecML() {
    // PAGE has two signs but only one text is given, so no document is kept and the SiGML+ step
    // after it fails.
    assertArrayEquals(new String[] {"FAIL: Mismatched sign counts: EvreTecML has 2 but given 1."},
        op("swopEvreTecMLToLimEvreTecML", PAGE, hns("A", "hamfist")));
    assertArrayEquals(new String[] {"FAIL: No current EvreTecML document."},
        op("swopLimEvreTecMLToSiGMLPlus"));
    assertArrayEquals(new String[] {"FAIL: Invalid EvreTecML document text."},
        op("swopEvreTecMLToLimEvreTecML", "<EvreTecML>", ""));
  }

  @Test
  public void evreTecMLToSiGMLPlusGivesTheSample() {
    // The one-step operation gets no sign texts. The expected output holds glosses found nowhere
    // in PAGE: I, TAKE and MUG, in that order.
    String[] result = op("swopEvreTecMLToSiGMLPlus", PAGE);
    assertEquals("OK", result[0]);
    assertEquals("", result[1]);
    String sigml = result[2];
    assertTrue(sigml, sigml.contains("<sigml>") && sigml.endsWith("</sigml>\n"));
    assertTrue(sigml, sigml.indexOf("gloss=\"I\"") < sigml.indexOf("gloss=\"TAKE\"")
        && sigml.indexOf("gloss=\"TAKE\"") < sigml.indexOf("gloss=\"MUG\""));
  }
}
