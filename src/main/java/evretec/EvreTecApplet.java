/*
 * Serves string-array operations to a hosting web page and to main(). evreTecOp takes an operation
 * name and its string arguments, dispatches to one swop method, and normally returns an array
 * whose first item is "OK" followed by values, or a single "FAIL: " message. The sign operations
 * convert between HamNoSys SiGML and G-SiGML through SiGMLInLib, time sign animations with a
 * StreamedAnimationLoader, and edit a sign's initial posture. A get call stores the G-SiGML DOM
 * and its old values in fields, and the next update call uses and then clears them. EvreTecML
 * conversion keeps its converter in a field between two calls in the same way. Input-request
 * operations go through a KinectService that init() obtains and stop() and destroy() remove; its
 * results reach a handler that can call a JavaScript function on the page.
 */
package evretec;

import app.SiGMLPlayerApplet;
import app.util.OutermostAppletFinder;

import hnscnvt.HNSSign;

import hnsgen.GToHNSSignSiGML;

import java.applet.Applet;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Objects;

import netscape.javascript.JSObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import player.SignsArrayAccess;

import sigmlanim.SiGMLAnimation;
import sigmlanim.StreamedAnimationLoader;

import sigmlinlib.SiGMLInLib;

import telterex.LimTELTEREX2SiGML;
import telterex.TELTEREX2LimTELTEREX;

import utilhc.HNSUtils;

/**
 * Adds the swop operations to the SiGML player applet; all per-call state between paired
 * operations lives in the instance fields below, so paired calls must reach the same applet.
 */
public class EvreTecApplet extends SiGMLPlayerApplet {
  /**
   * Printed by init() so that the console log shows which build is running.
   */
  private static final String SW_SPA_BUILD_ID = "b-r0078";

  // Name of the JavaScript function that receives Kinect input results.
  public static final String JS_KIEH_FUN = "swKinectInputDone";

  /*
   ** Each SWOP_... constant is the operation name for the corresponding swop...() method.
   */

  public static final String SWOP_TEST_SWSPA_READY = "swopTestSWSPAReady";
  public static final String SWOP_GET_SIGN_TIMES = "swopGetSignTimes";
  public static final String SWOP_GET_SIGN_HANDS = "swopGetSignHands";
  public static final String SWOP_SIGN_H_TO_G = "swopSignH2G";
  public static final String SWOP_SIGN_G_TO_H = "swopSignG2H";
  public static final String SWOP_GET_INIT_POSTURE_PARTS = "swopGetInitPostureParts";
  public static final String SWOP_UPDATE_INIT_POSTURE_PARTS = "swopUpdateInitPostureParts";
  public static final String SWOP_SIWIKIML_TO_LIMSIWIKIML = "swopEvreTecMLToLimEvreTecML";
  public static final String SWOP_LIMSIWIKIML_TO_SIGML_PLUS = "swopLimEvreTecMLToSiGMLPlus";
  public static final String SWOP_SIWIKIML_TO_SIGML_PLUS = "swopEvreTecMLToSiGMLPlus";
  public static final String SWOP_REQUEST_KINECT_INPUT_SEQUENCE = "swopRequestKinectInputSequence";
  public static final String SWOP_CANCEL_KINECT_INPUT = "swopCancelKinectInput";

  /**
   * A good result has "OK" in item 0 and its values after it; a bad result is one item holding
   * "FAIL: " and a message, so callers test item 0.
   */
  public static final String SWOP_ACK_OK = "OK";
  public static final String SWOP_ACK_FAIL = "FAIL";

  private static final String SWOP_ACK_BAD_OP = "unknown sw OP code";
  private static final String SWOP_ACK_BAD_OP_COUNT = "wrong arg-count for sw OP";

  /**
   * The same array instance is returned for every wrong-count or unknown-op call, so writing into
   * a returned array would change every later such result.
   */
  public static final String[] BAD_OP_COUNT_SWOP_RESULT = makeBadSwopResult(SWOP_ACK_BAD_OP_COUNT);

  public static final String[] BAD_OP_SWOP_RESULT = makeBadSwopResult(SWOP_ACK_BAD_OP);

  /**
   * EOL_CHR is used by sigmlWrap; CRLF and LF are the line ends that extractSignEl looks for,
   * tried in that order.
   */
  private static final char EOL_CHR = '\n';
  private static final String CRLF = "\r\n";
  private static final String LF = "\n";

  private static final String SIGML = "sigml";
  private static final String HNS_SIGN = "hns_sign";
  private static final String HAMG_SIGN = "hamgestural_sign";

  private static final String HNS_NONMAN = "hamnosys_nonmanual";

  private static final String HNS_MAN = "hamnosys_manual";
  private static final String SIGN_NONMAN = "sign_nonmanual";

  private static final String SIGN_MAN = "sign_manual";

  private static final String HAM_SYMM_PFX = "hamsymm";

  private static final String MOTION_TAIL = "motion";
  private static final String SPLIT_HEAD = "split";
  private static final String HAND_CONFIG = "handconfig";

  private static final String LOCATION_BEGIN = "location";

  private static final String LOCATION_BODYARM = "location_bodyarm";

  private static final String LOCATION_HAND = "location_hand";

  private static final String SPLIT_HAND_CONFIG = "split_handconfig";

  private static final String SPLIT_LOCATION = "split_location";

  private static final String HANDCONSTELLATION = "handconstellation";

  /**
   * Start and end markers found with indexOf in extractSignEl; sigmlWrap wraps a sign with the
   * sigml start and end tags.
   */
  private static final String SIGML_START = SWUtil.elStartTag(SIGML);
  private static final String SIGML_END = SWUtil.elEndTag(SIGML);
  private static final String HAMG_SIGN_START_PART = SWUtil.elStartTagPart(HAMG_SIGN);
  private static final String HAMG_SIGN_END = SWUtil.elEndTag(HAMG_SIGN);
  private static final String HNS_SIGN_START_PART = SWUtil.elStartTagPart(HNS_SIGN);
  private static final String HNS_SIGN_END = SWUtil.elEndTag(HNS_SIGN);

  private static final String SIGML_START_EOL = SIGML_START + EOL_CHR;
  private static final String SIGML_END_EOL = SIGML_END + EOL_CHR;

  /**
   * Read as a string and compared with "true" in setIPPStructFlags, and tested with
   * SWUtil.hasTrueAttr in tryGetGSignHands.
   */
  private static final String BOTH_HANDS_ATTR = "both_hands";

  private static final String HS = "handshape";
  private static final String BEND = "mainbend";
  private static final String THUMB = "thumbpos";
  private static final String EFD = "extfidir";
  private static final String PO = "palmor";
  private static final String LOC = "location";
  private static final String SIDE = "side";

  /**
   ** G-SiGML element types that mark a two-handed sign, in order of search.
   */
  private static final String[] G_SIGML_2_HAND_ELS = {SPLIT_HAND_CONFIG, HANDCONSTELLATION,
      SPLIT_LOCATION};

  /**
   ** Pairs of bend values: HamNoSys name followed by its G-SiGML name.
   */
  private static final String[] BEND_H_G_PAIRS = {"bent", "fingerstraightmod", "round",
      "fingerbendmod", "hooked", "fingerhookedmod", "dblbent", "doublebent", "dblhooked",
      "doublehooked"};

  /**
   ** Indices of the parts of a posture-position structure
   */
  public static final int PPIX_HS = 0;
  /**
   * Each PPIX value indexes PP_ATTRS, PP_2ND_ATTRS, PP_HAM_PREFIXES and every posture-position
   * array, so these tables must keep the same order.
   */
  public static final int PPIX_BEND = 1;
  public static final int PPIX_THUMB = 2;
  public static final int PPIX_EFD = 3;
  public static final int PPIX_PO = 4;
  public static final int PPIX_LOC = 5;
  public static final int PPIX_SIDE = 6;
  /**
   * Length of every posture-position array and the exact number of arguments that
   * swopUpdateInitPostureParts accepts.
   */
  public static final int PPIX_COUNT = 7;
  //
  public static final int PPIX_BASIC_HS_LIM = 3;
  /**
   * Indices below PPIX_CONFIG_LIM come from handconfig elements, the rest from location elements;
   * indices below PPIX_BASIC_HS_LIM (handshape, bend, thumb) are the only ones where a second
   * value without a first one is kept.
   */
  public static final int PPIX_CONFIG_LIM = 5;

  /**
   * Placeholder for a first value that is absent when a second one is present; hamPPToken passes
   * it through with no prefix, and ippHamToGSAttr turns it back into null.
   */
  public static final String NULL_PP_VALUE = "NONE";

  private static final String PP_ATTRS[] = {HS, BEND, THUMB, EFD, PO, LOC, SIDE};
  /**
   * Attribute names holding the second value of each pair, in PPIX order; a value pair is shown to
   * callers as two tokens joined by " hambetween ".
   */
  private static final String PP_2ND_ATTRS[] = {"second_handshape", "second_mainbend",
      "second_thumbpos", "second_extfidir", "second_palmor", "second_location", "second_side"};

  /**
   * A HamNoSys token is this prefix plus the adjusted G-SiGML value; for example thumb value
   * "opposed" becomes "open", then "openmod", and finally "hamthumbopenmod".
   */
  private static final String PP_HAM_PREFIXES[] = {"ham", "ham", "hamthumb", "hamextfinger",
      "hampalm", "ham", "hamlr"};

  /* Default init-sign time for the time-slider, in seconds.
   */
  private static final float STD_TIME_IST = 0.33F;

  /*
   ** 2-handed structure tag indices
   */
  private static int STIX_SYMM = 0;
  /**
   * Indices into ippStructTagFlags and IPP_STRUCT_TAG_NAMES; setIPPStructFlags builds its flag
   * array in this same order.
   */
  private static int STIX_2_H = 1;
  private static int STIX_B_H = 2;
  private static int STIX_2_L = 3;
  private static int STIX_B_L = 4;
  private static int STIX_H_C = 5;
  private static int STIX_N_L = 6;
  private static int STIX_LIMIT = 7;

  /**
   * makeIPPStructTagsString joins the names of the set flags with "_", for example "both_bh" when
   * the symmetry and between-hands flags are set.
   */
  private static String[] IPP_STRUCT_TAG_NAMES = {"both", "2h", "bh", "2l", "bl", "hc", "nl"};

  /**
   * Created on first use by getSiGMLInLib and then reused for every conversion.
   */
  private SiGMLInLib sigmlInLib = null;

  /**
   * Page window for JavaScript calls; stays null when no outer applet is found, as in main().
   */
  private JSObject htmlWindow;
  private KinectInputEH kInputToJS;
  /**
   * The handler passed to KinectService; ensureKIEHIsAvailable replaces a null value with the
   * internal printing handler.
   */
  private KinectInputEH currentKIEH;
  /**
   * Takes effect at the next ensureKServiceIsAvailable call; init() replaces it when the option or
   * the applet parameter is set.
   */
  private String kiServerIP = "localhost";

  private KinectService kService;

  // IPP persistent data ...
  private String[] resultGetIPP;
  /**
   * Non-null only after a successful get and until the next update, which refuses to run while it
   * is null.
   */
  private String ippSign;
  /**
   * Root of the parsed G-SiGML sign; the update edits this DOM in place and then serialises it.
   */
  private Element ippGSignEl;
  private Element[] ippElements;

  /**
   * For each PPIX, the index in ippElements of the element that supplied the value, or -1 when
   * none did.
   */
  private int[] ippElIndices;

  /**
   * Location element created during the current update, so that side values can be set on it;
   * setIPPData clears it.
   */
  private Element ippNewLocEl = null;

  private Element ippFirstLocEl = null;

  private boolean[] ippStructTagFlags;
  /**
   * G-SiGML first and second values recorded by the get, with null for unknown values.
   */
  private String[] ippVals, ippVals2;
  /**
   * The same kind of values decoded from the update arguments, compared one by one with ippVals
   * and ippVals2.
   */
  private String[] uippVals, uippVals2;

  private boolean doneInit = false;

  /*
   ** A sequential index for SWOP operations to differentiate early errors
   */
  private int nSWOP = 0;

  /*
   ** For Lim-EvreTecML -> SiGML+
   */
  private TELTEREX2LimTELTEREX curLimEvreTecMLGen;

  /**
   * Unchecked error for posture updates; swopUpdateInitPostureParts catches it and turns it into a
   * FAIL result.
   */
  private static class SWAException extends RuntimeException {

    public SWAException(String msg) {
      super(msg);
    }
  }

  private static final String SWKMLTEST = "<siwikipage>\n" + //
      "<page_header signlang=\"bsl\">\n" + //
      "  <sentence>\n" + //
      "    <sign kind=\"lexentry\" lexid=\"100\"></sign>\n" + //
      "\t<sign kind=\"lexentry\" lexid=\"761\"></sign>\n" + //
      "\t<sign kind=\"lexentry\" lexid=\"866\" signlang=\"lsf\"></sign>\n" + //
      "  </sentence>\n" + //
      "</page_header>\n" + //
      "</siwikipage>\n"; //

  private static final String SSLTEST = "<hns_sign gloss=\"signA\">\n" + //
      "<hamnosys_manual/>\n" + //
      "</sign>\n#@#@__swsign__@#@#\n" + //
      "<hns_sign gloss=\"signB\">\n" + //
      "<hamnosys_manual/>\n" + //
      "</sign>\n#@#@__swsign__@#@#\n" + //
      "<hns_sign gloss=\"signC\">\n" + //
      "<hamnosys_manual/>\n" + //
      "</sign>\n" + //
      ""; //

  /**
   * Separator between sign definitions in the second argument of swopEvreTecMLToLimEvreTecML; the
   * trailing LF is part of the pattern, so each separator must be followed by a single line feed.
   */
  private static final String SIGNS_LIST_SEP = "#@#@__swsign__@#@#" + LF;

  /**
   * One recognition candidate, which makeKIIString formats as concept id and confidence joined by
   * "_".
   */
  public static final class KinectInputItem {
    public final String SL;
    public final int CONCEPT_ID;
    public final float CONFIDENCE;

    public KinectInputItem(String sl, int cid, float conf) {
      SL = sl;
      CONCEPT_ID = cid;
      CONFIDENCE = conf;
    }
  }

  /**
   * Receives the request id and the result strings of a completed input request.
   */
  public static interface KinectInputEH {
    public void kInputDone(String rqstid, String[] result);
  };

  /**
   ** @param kisip Kinect Server IP address or name.
   ** @see #init()
   */
  public void setKIServerIP(String kisip) {
    kiServerIP = kisip;
  }

  @Override
  public synchronized void init() {
    System.out.println("########  evretec.EvreTecApplet " + SW_SPA_BUILD_ID + "  ########");
    super.init();

    Applet outerapplet = OutermostAppletFinder.getOutermost(this);
    htmlWindow = outerapplet == null ? null : JSObject.getWindow(outerapplet);

    // Option key, also usable as an applet parameter.
    final String KS_KEY = "evretec.kinect.server.ip";

    String kssource = "options";

    // The options value takes precedence over the applet parameter; kssource records which one was
    // used, for the log line.
    String ksip = getOpts().getStringProperty(KS_KEY);

    if (ksip == null) {
      ksip = getParameter(KS_KEY);
      kssource = ksip == null ? null : "applet param";
    }

    if (ksip != null) {
      kiServerIP = ksip;
      System.out.println("####  evretec.EvreTecApplet Kinect Server IP (from " + kssource + "): "
          + kiServerIP);
    }

    // This must come after htmlWindow is set, because the handler keeps the window value it sees
    // when it is created.
    kInputToJS = makeKinectInputEHForJS();
    currentKIEH = kInputToJS;

    // Any service left from before is removed before one is obtained for the current handler and
    // address.
    ensureRemovedKService();
    ensureKServiceIsAvailable();

    // Set last, so swopTestSWSPAReady reports "true" only after all the setup above is done.
    setDoneInit();

    System.out.println("####  EvreTecApplet init() done.");
  }

  private void setDoneInit() {
    doneInit = true;
  }

  private boolean hasDoneInit() {
    return doneInit;
  }

  /**
   ** Dispatches a public SWOP operation to the matching swop<OP>() method.
   **
   ** @param op the swop... operation to be invoked.
   ** @param args the operation's arguments
   */
  public String[] evreTecOp(final String op, final String[] args) {
    String[] result = BAD_OP_SWOP_RESULT;

    // The first 40 counted operations log only a short exception line; later ones log the full
    // stack trace.
    final int N_EARLY = 40;

    try {
      if (op.equals(SWOP_TEST_SWSPA_READY)) {
        result = swopTestSWSPAReady(args);
      }

      else if (op.equals(SWOP_GET_SIGN_TIMES)) {
        result = swopGetSignTimes(args);
      }

      else if (op.equals(SWOP_GET_SIGN_HANDS)) {
        result = swopGetSignHands(args);
      }

      else if (op.equals(SWOP_SIGN_H_TO_G)) {
        result = swopSignH2G(args);
      }

      else if (op.equals(SWOP_SIGN_G_TO_H)) {
        result = swopSignG2H(args);
      }

      else if (op.equals(SWOP_GET_INIT_POSTURE_PARTS)) {
        result = swopGetInitPostureParts(args);
      }

      else if (op.equals(SWOP_UPDATE_INIT_POSTURE_PARTS)) {
        result = swopUpdateInitPostureParts(args);
      }

      else if (op.equals(SWOP_SIWIKIML_TO_LIMSIWIKIML)) {
        result = swopEvreTecMLToLimEvreTecML(args);
      }

      else if (op.equals(SWOP_LIMSIWIKIML_TO_SIGML_PLUS)) {
        result = swopLimEvreTecMLToSiGMLPlus(args);
      }

      else if (op.equals(SWOP_SIWIKIML_TO_SIGML_PLUS)) {
        result = swopEvreTecMLToSiGMLPlus(args);
      }

      else if (op.equals(SWOP_REQUEST_KINECT_INPUT_SEQUENCE)) {
        result = swopRequestKinectInputSequence(args);
      }

      else if (op.equals(SWOP_CANCEL_KINECT_INPUT)) {
        result = swopCancelKinectInput(args);
      }

    } catch (Exception ex) {
      if (nSWOP < N_EARLY) {
        System.out.println("####  Exception on early SWOP " + op + ": index=" + nSWOP + ".");
        System.out.println(ex); // brief
      } else {
        ex.printStackTrace();
      }
      result = makeBadSwopResult("" + ex);
    }
    // Ready polls are not counted, so nSWOP counts only real operations.
    if (!op.equals(SWOP_TEST_SWSPA_READY)) {
      nSWOP += 1;
    }
    return result;
  }

  /**
   ** Removes the Kinect service when the applet is stopped.
   */
  @Override
  public void stop() {
    // Removes the service before the superclass stops the player.
    ensureRemovedKService();
    super.stop();
  }

  @Override
  public void destroy() {
    ensureRemovedKService();
  }

  /**
   * Expects no arguments; returns item 1 as "true" once init() has finished, otherwise "false".
   */
  protected String[] swopTestSWSPAReady(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    if (swopArgsOK(args, 0)) {
      String okstr = hasDoneInit() ? "true" : "false";
      result = makeGoodSwopResult(okstr);
    }
    return result;
  }

  /**
   * Expects one sign; returns the initial-posture time and the rest of the sign's time as "%5.3f"
   * seconds, for example a total of 1.5 gives "0.330" and "1.170", and a total of 0.2 gives
   * "0.200" and "0.000".
   */
  protected String[] swopGetSignTimes(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;
    if (swopArgsOK(args, 1)) {
      String SIGML = sigmlWrap(args[0]);
      float T_ALL = animTime(SIGML);
      float T_IST = Math.min(STD_TIME_IST, T_ALL);
      float T_SIGN = T_ALL - T_IST;

      result = makeGoodSwopResult(2);
      result[1] = String.format("%5.3f", T_IST);
      result[2] = String.format("%5.3f", T_SIGN);
    }
    return result;
  }

  /**
   * The frame count is turned into whole milliseconds and then into seconds; for example 45 frames
   * at 25 frames per second gives 1800 ms, which is returned as 1.8.
   */
  protected float animTime(String sigml) {
    SiGMLAnimation ANIM = sigml2Anim(sigml);
    SignsArrayAccess SIGNS = ANIM.getSignsArray();

    int NF = SIGNS.countFrames();
    float T_MS = Math.round(NF * 1000 / ANIM.animFPS());
    return T_MS / 1000.0f;
  }

  /**
   * Loads the SiGML from a string and blocks until the signs array is final, so frame counts read
   * afterwards are complete.
   */
  protected SiGMLAnimation sigml2Anim(final String sigml) {
    StringReader SIGML_RDR = new StringReader(sigml);

    StreamedAnimationLoader SA_LOADER = new StreamedAnimationLoader(getOpts(), SIGML_RDR);

    SA_LOADER.processSiGML();
    SiGMLAnimation ANIM = SA_LOADER.getAnimation();

    SignsArrayAccess SIGNS = ANIM.getSignsArray();
    while (!SIGNS.arrayIsFinal()) {
      try {
        // An interrupt is only logged and the wait goes on, so this loop ends only when the array
        // becomes final.
        SIGNS.waitForProgress();
      } catch (InterruptedException ix) {
        System.out.println("sigml2Anim(): " + ix);
      }
    }
    return ANIM;
  }

  /**
   * Returns item 1 as "0", "2" or "S"; an HNS sign is first checked directly, and the G-SiGML
   * check is used when that gives no answer or the sign is of another kind.
   */
  protected String[] swopGetSignHands(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    if (swopArgsOK(args, 1)) {
      // Text that does not parse as XML gives "Invalid HNS Sign."; a failed conversion gives a
      // FAIL result with the converter's error text.
      final Element SIGN = SWUtil.getXMLDocElementOrNull(args[0]);
      if (SIGN != null) {
        String hands = null;
        if (SWUtil.elHasType(SIGN, HNS_SIGN)) {
          hands = tryGetHNSSignHands(SIGN);
        }

        if (hands == null) {
          /*
           ** Not HNS_SIGN, or its hands could not be determined: convert it to G-SiGML and try
           ** again there.
           */
          String[] H2G_E_S = signH2G(args[0]);
          String H2G_ERR = H2G_E_S[0];
          if (H2G_ERR != null) {
            System.out.println(H2G_ERR);
            result = makeBadSwopResult(H2G_ERR);
          } else {
            final Element G_SIGN = SWUtil.getXMLDocElementOrNull(H2G_E_S[1]);
            hands = tryGetGSignHands(G_SIGN);
          }
        }
        if (hands != null) {
          result = makeGoodSwopResult(hands);
        }
      } else {
        result = makeBadSwopResult("Invalid HNS Sign.");
      }
    }
    return result;
  }

  /**
   * Decides only two cases: no hamnosys_manual gives "0", and a first manual child whose type
   * starts with the symmetry prefix gives "2"; any other sign returns null, which sends the caller
   * to the G-SiGML check.
   */
  protected String tryGetHNSSignHands(final Element hsignel) {
    String hands = null; // null: undetermined
    Element HNS_MAN_EL = SWUtil.getFirstChildEl(hsignel, HNS_MAN);
    if (HNS_MAN_EL == null) {
      hands = "0";
    } else {
      Element HNS_0 = SWUtil.getFirstChildEl(HNS_MAN_EL);

      if (SWUtil.elHasTypePrefix(HNS_0, HAM_SYMM_PFX)) {
        hands = "2";
      }
    }

    return hands;
  }

  /**
   * Checks in order: no sign_manual gives "0", both_hands true gives "2", a two-handed child
   * element gives "2", and anything else gives "S".
   */
  protected String tryGetGSignHands(final Element gsignel) {
    String hands = null;

    Element SIGN_MAN_EL = SWUtil.getDeepestFirstDescendantEl(gsignel, SIGN_MAN);

    if (SIGN_MAN_EL == null) {
      hands = "0";
    } else if (SWUtil.hasTrueAttr(SIGN_MAN_EL, BOTH_HANDS_ATTR)) {
      hands = "2";
    } else if (has2HandedChild(SIGN_MAN_EL)) {
      hands = "2";
    } else {
      hands = "S"; // single-handed fallback
    }

    return hands;
  }

  /**
   * Looks only at direct children, tries the element types in G_SIGML_2_HAND_ELS order, and stops
   * at the first one found.
   */
  protected static boolean has2HandedChild(Element SIGN_MAN_EL) {
    final int N = G_SIGML_2_HAND_ELS.length;
    int i = 0, ii = N;

    while (i != ii) {
      Element EL2 = SWUtil.getFirstChildEl(SIGN_MAN_EL, G_SIGML_2_HAND_ELS[i]);
      if (EL2 != null) {
        // Setting the limit to i ends the loop with i still at the match, so i != N means that a
        // match was found.
        ii = i; // break
      } else {
        i += 1;
      }
    }
    return i != N;
  }

  /**
   * Expects one HNS sign and returns its G-SiGML sign element text, or the conversion error.
   */
  protected String[] swopSignH2G(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    if (swopArgsOK(args, 1)) {
      String[] H2G_E_S = signH2G(args[0]);

      result = H2G_E_S[0] == null //
          ? makeGoodSwopResult(H2G_E_S[1]) //
          : makeBadSwopResult(H2G_E_S[0]);
    }
    return result;
  }

  /**
   * Expects one G-SiGML sign and returns its HNS sign element text, or the conversion error.
   */
  protected String[] swopSignG2H(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    if (swopArgsOK(args, 1)) {
      String[] G2H_E_S = signG2H(args[0]);
      result = G2H_E_S[0] == null //
          ? makeGoodSwopResult(G2H_E_S[1]) //
          : makeBadSwopResult(G2H_E_S[0]);
    }
    return result;
  }

  /**
   * Returns a pair {error, sign} in which exactly one item is non-null; the converter's result
   * holds the error count in item 2 and the message in item 3, and only a count of "0" counts as
   * success.
   */
  protected String[] signH2G(String sign) {
    String[] h2g_err_sign = {null, null};
    SiGMLInLib SIL = getSiGMLInLib();
    String H_SIGML = sigmlWrap(sign);
    String[] tog = SIL.sigmlSignsToGestural(H_SIGML);
    if (tog[2].equals("0")) {
      /* SUCCESS */
      h2g_err_sign[1] = extractHamGSign(tog[1]);
    } else {
      h2g_err_sign[0] = "Error count:" + tog[2] + ".  " + tog[3];
    }
    return h2g_err_sign;
  }

  /**
   * Returns a pair {error, sign} like signH2G; only the first converted sign is used, and its
   * gloss is "UNKNOWN" if no conversion happened.
   */
  protected String[] signG2H(String sign) {
    String[] g2h_err_sign = {null, null};

    SiGMLInLib SIL = getSiGMLInLib();

    String hnsman = null;
    String gloss = "UNKNOWN";

    final String G_SIGML = sigmlWrap(sign);
    try {
      HNSSign[] hsigns = SIL.gesturalSiGMLToHNS(G_SIGML);
      if (hsigns.length == 0) {
        g2h_err_sign[0] = "Sign is not gestural SiGML.";
      } else {
        HNSSign hs = hsigns[0];
        hnsman = hs.man();
        gloss = hs.gloss();
      }
    } catch (GToHNSSignSiGML.GToHNSException gtohx) {
      g2h_err_sign[0] = gtohx.toString();
    }

    if (hnsman != null) {
      /*
       ** G-SiGML sign -> HNS (Unicode) string -> HNS SiGML string -> HNS Sign [HNS_SIGN] XML.
       */
      final String[] hnsmans = {hnsman};
      String[] hnsu = HNSUtils.hnsuFromHNS8(hnsmans);
      // Each item is a HamNoSys string and a gloss separated by a tab; the SiGML lines made from
      // it are joined, and the hns_sign element is cut out of them.
      hnsu[0] = hnsu[0] + "\t" + gloss;
      String hsigml = HNSUtils.joinLines(HNSUtils.sigmlFromHNSUItems(hnsu));
      g2h_err_sign[1] = extractHNSSign(hsigml);
    } // else g2h_err_sign[0] should be set.
    return g2h_err_sign;
  }

  /**
   * On success the result is "OK", the structure-tag string, and seven HamNoSys tokens in PPIX
   * order, with "" for unknown values; the sign DOM and its values stay in fields for the update.
   */
  protected String[] swopGetInitPostureParts(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;
    // A failed get leaves no sign to update, not that of an earlier get.
    ippSign = null;

    if (swopArgsOK(args, 1)) {

      final String IPP_SIGN = args[0];

      String[] H2G_E_S = signH2G(IPP_SIGN);
      final String H2G_ERR = H2G_E_S[0];

      result = H2G_ERR == null //
          ? doGetInitPostureParts(H2G_E_S[1])//
          : makeBadSwopResult(H2G_ERR);

      // The sign is recorded only when both the conversion and the posture extraction succeeded,
      // which is what allows a later update.
      if (H2G_ERR == null && isOKSwopResult(result)) {
        ippSign = IPP_SIGN;
      }
    }
    // Kept even when the get fails, but listIPPOldAndNew reads it only during an update, and an
    // update runs only after a successful get, so items 1 to 8 exist then.
    resultGetIPP = result; // for possible use in complementary swopUpdateInitPostureParts
    return result;
  }

  /**
   * Needs an unused successful get and exactly seven tokens in PPIX order, each "" for no value, a
   * single token, or two tokens joined by " hambetween "; changed values are written into the
   * stored DOM, which is then converted back to an HNS sign.
   */
  protected String[] swopUpdateInitPostureParts(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    if (ippSign == null) {
      result = makeBadSwopResult(//
          "Cannot update: there is no valid getIPPs() sign.");
    } else if (!swopArgsOK(args, PP_ATTRS.length)) {
      result = makeBadSwopResult(//
          "updateIPPs(): wrong argument count: " + (args == null ? 0 : args.length));
    } else {

      try {
        listIPPOldAndNew(args);

        setUpdateIPPArrays(args);

        /*
         ** With arrays of old (ipp) and new (uipp) PP values, update changed attributes of the
         ** current ippElements, or insert new elements as needed.
         */
        for (int i = 0; i != PPIX_COUNT; i++) {
          String ipp = ippVals[i], ipp2 = ippVals2[i];
          String uipp = uippVals[i], uipp2 = uippVals2[i];
          // Objects.equals treats two nulls as equal, so a value that is unknown both before and
          // after does not count as a change.
          if (!Objects.equals(ipp, uipp) || !Objects.equals(ipp2, uipp2)) {
            final int EL_IX = ippElIndices[i];
            // A value whose source element is known is changed in place; a side value with no
            // source goes onto a location element; any other value gets a new element.
            if (0 <= EL_IX) {
              updateIPPAttrPair(i, EL_IX, ipp, ipp2, uipp, uipp2);
            } else if (i == PPIX_SIDE) {
              insertNewIPPSideAttrPair(uipp, uipp2);
            } else {
              insertNewIPPAttrPair(i, uipp, uipp2);
            }
          }
        }

        // Serialises the whole edited sign, so every change made above is included in the
        // conversion back to HNS.
        String newgsign = SWUtil.xmlText(ippGSignEl);

        String[] err_hs = signG2H(newgsign);
        result = err_hs[0] != null ? makeBadSwopResult(err_hs[0]) : makeGoodSwopResult(err_hs[1]);

      } catch (SWAException swax) {
        final String msg = "updateIPPs(): " + swax.toString();
        System.out.println(msg);
        swax.printStackTrace();
        result = makeBadSwopResult(msg);
      }
    }

    // Cleared on every outcome, so each get allows at most one update.
    ippSign = null;
    return result;
  }

  /**
   ** The primary work of swopGetInitPostureParts(): collects the initial posture-position values
   ** of the given G-SiGML sign and keeps them for a later update.
   */
  protected String[] doGetInitPostureParts(final String gsign) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    String[] ipp = {null, null, null, null, null, null, null};
    String[] ipp2 = {null, null, null, null, null, null, null};

    int[] ippelixs = {-1, -1, -1, -1, -1, -1, -1};

    final Element gsignel = SWUtil.getXMLDocElementOrNull(gsign);
    if (gsignel != null) {
      final Element[] ippels = getInitPostureEls(gsignel);

      final int N = ippels.length;

      for (int i = 0; i != N; i++) {
        Element IPEL_i = ippels[i];
        // split_ elements are not read for values; they show up only in the structure flags.
        if (!isSplit(IPEL_i)) {
          /*
           ** Retrieve posture-position attributes; values left null are unknown.
           */
          doIPProcessing(ipp, ipp2, ippelixs, IPEL_i, i);
        }
      }

      // Must come before makeGoodIPPSwopResult, which reads the stored values and flags.
      setIPPData(gsignel, ipp, ipp2, ippels, ippelixs);

      result = makeGoodIPPSwopResult();

    } else {
      result = makeBadSwopResult("Unexpectedly invalid G-SiGML sign.");
    }

    return result;
  }

  /**
   ** Records the posture-position values of one initial-posture element, together with the
   ** element's index: handshape/configuration values from a handconfig element, location and
   ** side values from a location_bodyarm or location_hand element.
   */
  protected void doIPProcessing(
      String[] ipp, String[] ipp2, int[] ippelixs, Element el, final int elix
  ) {
    if (isHandConfig(el)) { // Handshape & configuration
      for (int ix = 0; ix != PPIX_CONFIG_LIM; ix++) {
        String aval = getPPAttr(el, ix), aval2 = null;
        if (aval == null) {
          if (ix < PPIX_BASIC_HS_LIM) {
            aval2 = get2ndPPAttr(el, ix);
            if (aval2 != null) {
              aval = NULL_PP_VALUE;
            }
          }
        } else {
          aval2 = get2ndPPAttr(el, ix);
        }
        if (aval != null) {
          ipp[ix] = aval;
          ipp2[ix] = aval2;

          ippelixs[ix] = elix;
        }
      }
    }
    else if (isLocBodyArm(el) || isLocHand(el)) {
      for (int ix = PPIX_CONFIG_LIM; ix != PPIX_COUNT; ix++) {
        String aval = getPPAttr(el, ix);
        if (aval != null) {
          ipp[ix] = aval;
          ipp2[ix] = get2ndPPAttr(el, ix);
          ippelixs[ix] = elix;
        }
      }
    }
  }

  /**
   ** The child elements of the deepest first <sign_manual> that come before its first motion.
   */
  protected Element[] getInitPostureEls(Element gsignel) {
    Element[] ipels = new Element[0];

    Element signmanel = SWUtil.getDeepestFirstDescendantEl(gsignel, SIGN_MAN);
    if (signmanel != null) {
      ArrayList<Element> manels = SWUtil.getAllChildEls(signmanel);

      final int NM = manels.size();

      int i = 0, ii = NM;

      while (i != ii) {
        if (isMotion(manels.get(i))) {
          ii = i; // break
        } else {
          i += 1;
        }
      }
      final int N = i;

      ipels = new Element[N];

      for (int j = 0; j != N; j++) {
        ipels[j] = manels.get(j);
      }
    }
    return ipels;
  }

  /**
   ** Based on the g-sign and init-posture-parts data set up in doGetInitPostureParts(); if
   ** that changes, this has to change also.
   */
  protected void setIPPStructFlags() {
    // getAttribute gives "" for a missing attribute, so only a both_hands value of exactly "true"
    // sets the symmetry flag.
    final Element SMAN_EL = SWUtil.getDeepestFirstDescendantEl(ippGSignEl, SIGN_MAN);

    final String BH_ATTR = SMAN_EL == null ? "" : SMAN_EL.getAttribute(BOTH_HANDS_ATTR);

    final boolean symm = BH_ATTR.equals("true");

    boolean hcfg2 = false, loc2 = false, hconstlln = false, nestedloc = false;

    Element firstlocel = null;

    for (Element ippel : ippElements) {
      final String EL_TP = ippel.getTagName();
      // The else-if chain lets one element set at most one flag; a location-type element is taken
      // only as the first location, not as a split marker.
      if (!hcfg2 && EL_TP.equals(SPLIT_HAND_CONFIG)) {
        hcfg2 = true;
      } else if (!loc2 && EL_TP.equals(SPLIT_LOCATION)) {
        loc2 = true;
      } else if (!hconstlln && EL_TP.equals(HANDCONSTELLATION)) {
        hconstlln = true;
      } else if (EL_TP.startsWith(LOCATION_BEGIN) && firstlocel == null) {
        firstlocel = ippel;
      }
    }

    int i = 0, ii = PPIX_CONFIG_LIM;
    while (i != ii) {
      if (ippVals2[i] != null) {
        ii = i; // break
      } else {
        i += 1;
      }
    }

    // True when any handconfig index has a second value, which is what the "bh" tag reports.
    final boolean btwnh = i != PPIX_CONFIG_LIM;

    final boolean btwnl = ippVals2[PPIX_LOC] != null || ippVals2[PPIX_SIDE] != null;

    // In STIX_... order.
    final boolean[] ST_FLAGS =
      {symm, hcfg2, btwnh, loc2, btwnl, hconstlln, nestedloc};

    ippStructTagFlags = ST_FLAGS;

    ippFirstLocEl = firstlocel;
  }

  /**
   * Stores the sign and its values first, because setIPPStructFlags reads them; it also clears the
   * location element left from any earlier update.
   */
  protected void setIPPData(
      final Element gsignel, String[] ipp, String[] ipp2, Element[] ippels, int[] ippelixs
  ) {
    ippGSignEl = gsignel;
    ippElements = ippels;
    ippElIndices = ippelixs;
    ippNewLocEl = null;

    ippVals = ipp;
    ippVals2 = ipp2;

    setIPPStructFlags();
  }

  /**
   * Logs the flags and old tokens from the stored get result, next to the new tokens, before
   * anything is changed.
   */
  protected void listIPPOldAndNew(String[] args) {
    System.out.println("updateIPPs(), with flags " + "[" + resultGetIPP[1] + "]:");

    System.out.println("old PPs: " + ippStringForResult(resultGetIPP));
    System.out.println("new PPs: " + ippString(args));
  }

  /**
   * The caller has already checked that there are seven arguments; a null or empty token decodes
   * to two nulls, which means the value is removed.
   */
  protected void setUpdateIPPArrays(String[] uippargs) {
    String[] uipp = {null, null, null, null, null, null, null};
    String[] uipp2 = {null, null, null, null, null, null, null};

    for (int i = 0; i != PPIX_COUNT; i++) {
      final String[] ipppair = hamPPTokenToIPPPair(i, uippargs[i]);
      uipp[i] = ipppair[0];
      uipp2[i] = ipppair[1];
    }

    uippVals = uipp;
    uippVals2 = uipp2;
  }

  /**
   * The second attribute is touched only when an old or a new second value exists, so removing a
   * single value leaves no stray second attribute.
   */
  protected void updateIPPAttrPair(
      final int ippix, final int elix, String ipp, String ipp2, String uipp, String uipp2
  ) {
    final Element EL = ippElements[elix];

    final String ATTR = PP_ATTRS[ippix];

    if (uipp == null) {
      EL.removeAttribute(ATTR);
    } else {
      EL.setAttribute(ATTR, uipp);
    }

    if (ipp2 != null || uipp2 != null) {
      final String ATTR2 = PP_2ND_ATTRS[ippix];

      if (uipp2 == null) {
        EL.removeAttribute(ATTR2);
      } else {
        EL.setAttribute(ATTR2, uipp2);
      }
    }
  }

  /*
   ** Creates a new handconfig or location_bodyarm element holding the given values and inserts it.
   */
  protected void insertNewIPPAttrPair(final int ippix, String uipp, String uipp2) {
    final Document DOC = ippGSignEl.getOwnerDocument();
    final String EL_TYPE = (ippix < PPIX_CONFIG_LIM) ? HAND_CONFIG : LOCATION_BODYARM;

    final Element EL = DOC.createElement(EL_TYPE);

    if (uipp != null) {
      EL.setAttribute(PP_ATTRS[ippix], uipp);
    }
    if (uipp2 != null) {
      EL.setAttribute(PP_2ND_ATTRS[ippix], uipp2);
    }

    insertNewIPPElement(ippix, EL_TYPE, EL);
  }

  /*
   ** Sets the side values on the existing location element, or on a location element newly
   ** inserted in this update.
   */
  protected void insertNewIPPSideAttrPair(String uipp, String uipp2) {
    Element locel = null;

    final int LOC_IX = ippElIndices[PPIX_LOC];

    locel = 0 <= LOC_IX ? ippElements[LOC_IX] : ippNewLocEl;

    if (locel == null) {
      throw new SWAException("No location element for side update.");
    } 

    if (uipp != null) {
      locel.setAttribute(PP_ATTRS[PPIX_SIDE], uipp);
    }
    if (uipp2 != null) {
      locel.setAttribute(PP_2ND_ATTRS[PPIX_SIDE], uipp2);
    }

    SWUtil.xmlText(locel);
  }

  /**
   ** Inserts a new element into <sign_manual>: a handconfig goes before the first element that
   ** is not a hand configuration, a location goes before the first motion, after any element
   ** inserted earlier in the same update.
   */
  protected void insertNewIPPElement(final int ippix, final String eltype, final Element el) {

    final int N = ippElements.length;

    Element nextel = null;

    if (eltype.equals(HAND_CONFIG)) {
      int i = 0, ii = N;
      while (i != ii) {
        final String elitype = ippElements[i].getTagName();
        // The tag test uses endsWith, so a split_handconfig also counts as a hand configuration
        // and the new handconfig goes after it.
        if (!elitype.endsWith(HAND_CONFIG)) {
          ii = i; // break;
        } else {
          i += 1;
        }
      }
      // With no such element, nextel is null and the new handconfig goes where a location would.
      nextel = i != N ? ippElements[i] : null;
    } else {
      System.out.println("____  ippix=" + ippix + " ... setting new loc el");
      nextel = null;
      // Recorded so that a side value handled later in the same update lands on this new location
      // element.
      ippNewLocEl = el;
    }

    try {
      Element SM_EL = SWUtil.getDeepestFirstDescendantEl(ippGSignEl, SIGN_MAN);
      // A null nextel becomes the first motion of sign_manual as it is now, after any element
      // inserted earlier in this update. With no motion it stays null, and DOM insertBefore()
      // then appends.
      if (nextel == null) {
        // The search runs over the live children, so elements inserted earlier in this update are
        // passed and the new element goes after them.
        nextel = SWUtil.getFirstChildEl(SM_EL);
        while (nextel != null && !isMotion(nextel)) {
          nextel = SWUtil.getNextSiblingEl(nextel);
        }
      }
      SM_EL.insertBefore(el, nextel);
    } catch (DOMException dx) {
      String netype = nextel == null ? "NULL" : nextel.getTagName();
      final String msg = //
          "SWA.insertNewIPPElement() for ippix=" + ippix //
              + ", eltype=" + eltype //
              + ", nexteltype=" + netype //
              + ": " + dx; //

      // DOM insertion errors are wrapped so that swopUpdateInitPostureParts reports them as a FAIL
      // result.
      throw new SWAException(msg);
    }
  }

  /**
   * Items 2 to 8 hold one token per PPIX; a second value is shown only with a first one, for
   * example handshape "flat" with second "fist" gives "hamflathand hambetween hamfist".
   */
  protected String[] makeGoodIPPSwopResult() {
    final String[] result = makeGoodSwopResult(1 + PPIX_COUNT);
    result[1] = makeIPPStructTagsString();

    for (int i = 0; i != PPIX_COUNT; i++) {
      final int R_IX = 2 + i;
      result[R_IX] = "";
      final String va = ippVals[i];

      final String vb = va == null ? null : ippVals2[i];

      if (va != null) {
        result[R_IX] = //
            vb == null ? hamPPToken(i, va) : hamBetween2Tokens(hamPPToken(i, va), hamPPToken(i, vb));
      }
    }
    return result;
  }

  /**
   * With the symmetry and between-locations flags set this gives "both_bl"; with no flags set it
   * gives "".
   */
  protected String makeIPPStructTagsString() {
    StringBuilder stsbuf = new StringBuilder(16);
    final String SEP = "_";
    String pfx = "";
    for (int i = 0; i != STIX_LIMIT; i++) {
      if (ippStructTagFlags[i]) {
        stsbuf.append(pfx);
        stsbuf.append(IPP_STRUCT_TAG_NAMES[i]);
        pfx = SEP;
      }
    }
    return stsbuf.toString();
  }

  /**
   * Works in both directions: a value at an even index maps to the next one and a value at an odd
   * index to the previous one, so "round" gives "fingerbendmod" and "doublebent" gives "dblbent";
   * an unknown value gives null.
   */
  protected static final String bendSwitchHG(String bval) {
    String bnew = null;
    final int N = BEND_H_G_PAIRS.length;

    int i = 0, ii = N;
    while (i != ii) {
      if (BEND_H_G_PAIRS[i].equals(bval)) {
        ii = i; // break;
      } else {
        i += 1;
      }
    }
    if (i != N) {
      bnew = BEND_H_G_PAIRS[//
          i % 2 == 0 ? i + 1 : i - 1];
    } // else new value stays null;

    return bnew;
  }

  protected static final String hamBetween2Tokens(final String htoka, final String htokb) {
    return htoka + " hambetween " + htokb;
  }

  /**
   * Splits the token on " hambetween "; the second part is decoded only when there are exactly two
   * parts, and a null or empty token gives {null, null}.
   */
  protected static final String[] hamPPTokenToIPPPair(int ppix, String hampptok) {
    String ipp = null;
    String ipp2 = null;

    if (hampptok != null && hampptok.length() != 0) {
      String[] toks = hampptok.split(" hambetween ");
      ipp = ippHamToGSAttr(ppix, toks[0]);
      if (toks.length == 2) {
        ipp2 = ippHamToGSAttr(ppix, toks[1]);
      }
    }
    final String[] RESULT = {ipp, ipp2};
    return RESULT;
  }

  /**
   * Maps a G-SiGML value to its HamNoSys token; for side, "left_at" becomes "_hamlrat" and
   * "right_beside" becomes "hamlrbeside_", so the underscore position carries left or right.
   */
  protected static final String hamPPToken(int ppix, final String ppval) {
    String htok = "";
    Boolean left = null;
    if (ppval != null) {
      String htail = ppval;
      boolean htail_is_null = htail.equals(NULL_PP_VALUE);
      if (ppix == PPIX_HS) {
        if (htail.equals("flat")) {
          htail = "flathand";
        }
      } else if (ppix == PPIX_BEND) {
        if (!htail_is_null) {
          htail = bendSwitchHG(htail);
        }
      } else if (ppix == PPIX_THUMB) {
        if (!htail_is_null) {
          if (htail.equals("opposed")) {
            htail = "open"; // to hamopen...
          } else if (htail.equals("tight")) {
            htail = "across"; // to hamacross...
          } else if (htail.equals("slack")) {
            htail = "out"; // to hamout...
          }
          htail = htail + "mod";
        }
      } else if (ppix == PPIX_EFD) {
      } else if (ppix == PPIX_PO) {
      } else if (ppix == PPIX_LOC) {
      } else if (ppix == PPIX_SIDE) {
        boolean IS_LEFT = htail.startsWith("left_");
        left = IS_LEFT ? Boolean.TRUE : Boolean.FALSE;
        // Any side value that does not end in "_at" is shown as "beside".
        htail = htail.endsWith("_at") ? "at" : "beside";
      }

      // NULL_PP_VALUE is passed on without a prefix, so ippHamToGSAttr can tell it apart and
      // return null.
      htok = htail_is_null ? htail : PP_HAM_PREFIXES[ppix] + htail;
      if (left != null) {
        htok = (left == Boolean.TRUE) //
            ? '_' + htok
            : htok + '_';
      }
    }
    return htok;
  }

  /**
   * Inverse of hamPPToken: "_hamlrat" gives "left_at", "hamlrbeside_" gives "right_beside", and
   * "hamthumbopenmod" loses its "mod" and gives "opposed"; a wrong prefix is logged and gives
   * null.
   */
  protected static String ippHamToGSAttr(int ppix, final String htok) {
    String attr = null;

    if (!htok.equals(NULL_PP_VALUE)) {
      final boolean LEFT = ppix == PPIX_SIDE && htok.startsWith("_");

      final String HPFX = (LEFT ? "_" : "") + PP_HAM_PREFIXES[ppix];

      if (!htok.startsWith(HPFX)) {
        System.out.println("####  HNS Token does not start with \"" + HPFX + "\": " + htok);
      } else {
        String htail = htok.substring(HPFX.length());
        final int HT_LEN = htail.length();
        if (ppix == PPIX_HS) {
          attr = htail;
          if (htail.equals("flathand")) {
            attr = "flat";
          }
        } else if (ppix == PPIX_BEND) {
          attr = bendSwitchHG(htail);
        } else if (ppix == PPIX_THUMB) {
          // Removes the "mod" ending that hamPPToken adds; a thumb tail other than open, across or
          // out leaves the result null.
          htail = htail.substring(0, HT_LEN - 3);
          if (htail.equals("open")) {
            attr = "opposed";
          } else if (htail.equals("across")) {
            attr = "tight";
          } else if (htail.equals("out")) {
            attr = "slack";
          }
        } else if (ppix == PPIX_EFD) {
          attr = htail;
        } else if (ppix == PPIX_PO) {
          attr = htail;
        } else if (ppix == PPIX_LOC) {
          attr = htail;
        } else if (ppix == PPIX_SIDE) {
          if (!LEFT) {
            if (htail.endsWith("_")) {
              htail = htail.substring(0, HT_LEN - 1);
            } else {
              System.out.println("####  ippUpdate: new side value lacks underscore tag.");
            }
          }
          attr = (LEFT ? "left_" : "right_") + htail;
        }
      }
    } // else attr stays null

    return attr;
  }

  /**
   * True when any of handshape, bend or thumb has a second value on the element.
   */
  protected static final boolean has2ndBasicHSPPAttr(final Element el) {
    int i = 0, ii = PPIX_BASIC_HS_LIM;
    while (i != ii) {
      if (get2ndPPAttr(el, i) != null) {
        ii = i; // break
      } else {
        i += 1;
      }
    }
    return i != PPIX_BASIC_HS_LIM;
  }

  /**
   * DOM getAttribute gives "" for an absent attribute, and that is mapped to null, so an empty
   * attribute counts as absent.
   */
  protected static final String get2ndPPAttr(final Element el, final int attrppix) {
    final String A_VAL = el.getAttribute(PP_2ND_ATTRS[attrppix]);
    return A_VAL.length() == 0 ? null : A_VAL;
  }

  protected static final String getPPAttr(final Element el, final int attrppix) {
    final String A_VAL = el.getAttribute(PP_ATTRS[attrppix]);
    return A_VAL.length() == 0 ? null : A_VAL;
  }

  protected static final boolean isLocHand(final Element el) {
    return el.getTagName().equals(LOCATION_HAND);
  }

  protected static final boolean isLocBodyArm(final Element el) {
    return el.getTagName().equals(LOCATION_BODYARM);
  }

  protected static final boolean isHandConfig(final Element el) {
    return el.getTagName().equals(HAND_CONFIG);
  }

  /**
   * Matches any tag that starts with "split", such as split_handconfig and split_location.
   */
  protected static final boolean isSplit(final Element el) {
    return el.getTagName().startsWith(SPLIT_HEAD);
  }

  /**
   * Matches any tag that ends in "motion", which is what ends the initial posture.
   */
  protected static final boolean isMotion(final Element el) {
    return el.getTagName().endsWith(MOTION_TAIL);
  }

  protected static String extractHamGSign(final String sigml) {
    return extractSignEl(sigml, HAMG_SIGN_START_PART, HAMG_SIGN_END);
  }

  protected static String extractHNSSign(final String sigml) {
    return extractSignEl(sigml, HNS_SIGN_START_PART, HNS_SIGN_END);
  }

  /**
   * Cuts the first sign element, plus one following line end, out of the SiGML and removes the
   * start tag's indentation from each of its lines. For example, with "  " before the tag, "\n
   * <x/>" becomes "\n  <x/>" and "\n  </hns_sign>" becomes "\n</hns_sign>"; if no element is found
   * it returns "".
   */
  protected static String extractSignEl(
      final String SIGML, final String S_BEGIN, final String S_END
  ) {
    String sign = "";
    // CRLF is checked first, because LF would also match inside CRLF text.
    final String EOL = 0 <= SIGML.indexOf(CRLF) //
        ? CRLF
        : 0 <= SIGML.indexOf(LF) ? LF : null;

    final int EOL_LEN = EOL == null ? 0 : EOL.length();

    int i = SIGML.indexOf(S_BEGIN);
    if (0 <= i) {
      int j = SIGML.indexOf(S_END, i);
      if (0 <= j) {
        j += S_END.length();
        if (EOL != null && SIGML.indexOf(EOL, j) == j) {
          j += EOL_LEN;
        }
        sign = SIGML.substring(i, j);
        if (EOL != null) {
          // Finds the line end at or before the start tag; the text between it and the tag is the
          // indentation to remove.
          int k = SIGML.lastIndexOf(EOL, i);
          if (0 <= k) {
            k += EOL_LEN;
          }
          if (k < i) {
            String PFX = SIGML.substring(k, i);
            // replaceAll reads EOL + PFX as a regular expression.
            sign = sign.replaceAll(EOL + PFX, EOL);
          }
        }
      }
    }
    return sign;
  }

  /**
   * Puts the sign on its own line between the sigml start and end tags, each tag followed by a
   * line feed, which is the form the converters and the loader are given here.
   */
  protected static String sigmlWrap(final String sign) {
    return SIGML_START_EOL + sign + EOL_CHR + SIGML_END_EOL;
  }

  /**
   * Takes items 2 to 8, the token positions of a good get result.
   */
  protected static String ippStringForResult(final String[] result) {
    String[] ipps = new String[PPIX_COUNT];
    for (int i = 0; i != PPIX_COUNT; i++) {
      ipps[i] = result[2 + i];
    }
    return ippString(ipps);
  }

  /**
   * Gives "0:a 1:b ..." with no space at the start; a null entry is appended as "null".
   */
  protected static String ippString(String[] ippvec) {
    StringBuilder sbuf = new StringBuilder(128);
    for (int j = 0; j != PPIX_COUNT; j++) {
      sbuf.append(j == 0 ? "" : " ").append(j).append(":");
      sbuf.append(ippvec[j]);
    }
    return sbuf.toString();
  }

  /**
   ** swopEvreTecMLToLimEvreTecML():
   **
   **   Converts a EvreTecML document, given with the list of its sign definitions, to
   **   Lim-EvreTecML, keeping the converter for a following swopLimEvreTecMLToSiGMLPlus().
   */
  protected String[] swopEvreTecMLToLimEvreTecML(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    System.out.println("====  swopEvreTecMLToLimEvreTecML  ====");
    TELTEREX2LimTELTEREX limswkmlgen = null;
    String limswkml = null;

    // Cleared first, so a failed conversion leaves no converter for swopLimEvreTecMLToSiGMLPlus().
    curLimEvreTecMLGen = null;

    if (swopArgsOK(args, 2)) {
      String errmsg = null;
      final Element TELTEREX_EL = SWUtil.getXMLDocElementOrNull(args[0]);
      // String.split drops trailing empty strings, so a separator at the end of the list does not
      // add an empty sign to the count.
      final String[] SIGNS = splitSignsList(args[1]);
      final int N_S = SIGNS.length;
      System.out.println("      #signs(given)=" + N_S);
      System.out.println("args[0]:" + LF + args[0]);
      System.out.println("args[1]:" + LF + args[1]);
      if (TELTEREX_EL == null) {
        errmsg = "Invalid EvreTecML document text.";
      } else {
        limswkmlgen = TELTEREX2LimTELTEREX.makeS2L(TELTEREX_EL, SIGNS);

        final int N_L = limswkmlgen.getSignCount();
        System.out.println("      #signs(EvreTecML)=" + N_L);

        // For example, three signs in the document with two given gives "Mismatched sign counts:
        // EvreTecML has 3 but given 2."
        if (N_S != N_L) {
          final String MSG_T = "Mismatched sign counts: EvreTecML has %d but given %d.";
          errmsg = String.format(MSG_T, N_L, N_S);
        } else {
          limswkml = limswkmlgen.getLimEvreTecMLText();
        }
      }
      // Success gives {OK, "", Lim-EvreTecML text}.
      result = (errmsg == null) //
          ? makeGoodSwopResult("", limswkml)
          : makeBadSwopResult(errmsg);
    }
    // The converter is kept only when Lim-EvreTecML text was produced.
    if (limswkml != null) {
      curLimEvreTecMLGen = limswkmlgen;
    }
    System.out.println("RESULT KIND: " + result[0]);
    return result;
  }

  /**
   * Expects no arguments and uses the converter stored by the last successful
   * swopEvreTecMLToLimEvreTecML.
   */
  protected String[] swopLimEvreTecMLToSiGMLPlus(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    String limswkml = null;

    System.out.println("====  swopLimEvreTecMLToSiGMLPlus  ====");

    if (swopArgsOK(args, 0)) {
      if (curLimEvreTecMLGen == null) {
        result = makeBadSwopResult("No current EvreTecML document.");
      } else {
        final Element LIM_SIWIKIML_EL = curLimEvreTecMLGen.getLimTELTEREXEl();
        final String[] SIGN_DEFS = curLimEvreTecMLGen.getSignDefs();

        LimTELTEREX2SiGML l2s = LimTELTEREX2SiGML.makeL2S(LIM_SIWIKIML_EL, SIGN_DEFS);
        final String SIGML = l2s.getSiGMLText();

        result = makeGoodSwopResult(SIGML);
      }
    }
    System.out.println("RESULT KIND: " + result[0]);
    // Cleared on every outcome, so each EvreTecML conversion supports one SiGML+ conversion.
    curLimEvreTecMLGen = null;
    return result;
  }

  protected static String[] splitSignsList(final String slist) {
    return slist.split(SIGNS_LIST_SEP);
  }

  /**
   ** Returns the SiGML read from the "iTakeMug-HNS.sigml" data resource, whatever the argument.
   */
  protected String[] swopEvreTecMLToSiGMLPlus(String[] args) {
    String[] result = BAD_OP_COUNT_SWOP_RESULT;

    String sigml = null;

    if (swopArgsOK(args, 1)) {

      try {
        String[] ITM_SIGML_LNS = SWUtil.readDataResourceLines("iTakeMug-HNS.sigml");
        sigml = SWUtil.joinLines(ITM_SIGML_LNS);

      } catch (IOException iox) {
        System.out.println("SiGML-gen: " + iox);
      }

      // A read failure has already been logged above and becomes a FAIL result here.
      result = sigml != null //
          ? makeGoodSwopResult("", sigml)//
          : makeBadSwopResult("Bad SiGML gen/read.");
    }
    return result;
  }

  /**
   ** swopRequestKinectInputSequence() and swopCancelKinectInput() share doKIOpViaKinectService().
   */
  protected String[] swopRequestKinectInputSequence(String[] args) {
    return doKIOpViaKinectService(true, args);
  }

  protected String[] swopCancelKinectInput(String[] args) {
    return doKIOpViaKinectService(false, args);
  }

  /**
   * Each call first makes sure a handler exists and gets the service again with the current
   * handler and address, then sends the request and waits for its result; the arguments are passed
   * on without a count check.
   */
  protected String[] doKIOpViaKinectService(boolean is_start_not_cancel, String[] args) {
    String[] result = null;

    ensureKIEHIsAvailable();
    ensureKServiceIsAvailable();

    if (is_start_not_cancel) {
      kService.sendStartKIRequest(args);
    } else {
      // Do a cancellation:
      kService.sendCancelKIRequest(args);
    }
    try {
      result = kService.getKResult(); // may block until the request is answered
    } catch (InterruptedException ix) {
      result = makeBadSwopResult("Kinect service interrupted.");
    }
    return result;
  }

  /**
   * Item 1 is the number of positions, and item 2+i is the candidate count followed by the
   * candidates; for example two candidates (12, 0.8) and (40, 0.1) give "2 : 12_0.8; 40_0.1".
   */
  protected String[] makeGoodKSeqResult(final String sl, final KinectInputItem[][] kii) {
    final int N = kii.length;
    final String[] result = makeGoodSwopResult(1 + N);
    result[1] = "" + N;
    for (int i = 0; i != N; i++) {
      KinectInputItem[] ITEMS_i = kii[i];
      int K = ITEMS_i.length;
      String str_i = K + " ";
      String sep = ": ";
      for (int k = 0; k != K; k++) {
        str_i = str_i + sep + makeKIIString(ITEMS_i[k]);
        sep = "; ";
      }
      result[2 + i] = str_i;
    }
    return result;
  }

  protected static String makeKIIString(KinectInputItem kii) {
    return kii.CONCEPT_ID + "_" + kii.CONFIDENCE;
  }

  /**
   ** Handler that passes Kinect input results to the page's JavaScript, if there is a page.
   **/
  protected KinectInputEH makeKinectInputEHForJS() {
    final JSObject HTML_WIN = htmlWindow;
    return new KinectInputEH() {
      @Override
      public void kInputDone(String rqstid, String[] result) {
        final int N = result.length;
        System.out.println("KIEH/JS result length=" + N);
        final Object[] ARGS = new Object[1 + N];
        ARGS[0] = rqstid;
        for (int i = 0; i != N; i++) {
          ARGS[1 + i] = result[i];
        }
        if (HTML_WIN != null) {
          HTML_WIN.call(JS_KIEH_FUN, ARGS);
        }
      }
    };
  }

  /**
   * Prints each result line; it is used when no page handler was set, as in main().
   */
  protected KinectInputEH makeInternalKinectInputEH() {
    return new KinectInputEH() {
      @Override
      public void kInputDone(String rqstid, String[] result) {
        final int N = result.length;
        System.out.println("----  kInputDone(): " + rqstid + "  ----");
        for (int r = 0; r != N; r++) {
          System.out.println(r + ": \"" + result[r] + "\"");
        }
      }
    };
  }

  /**
   * Installs the printing handler only when no handler was set, for example when init() has not
   * run.
   */
  protected void ensureKIEHIsAvailable() {
    if (currentKIEH == null) {
      currentKIEH = makeInternalKinectInputEH();
    }
  }

  /**
   * Called from init() and before each request, so the service reflects the current handler and
   * server address.
   */
  protected void ensureKServiceIsAvailable() {
    kService = KinectService.ensureKinectService(currentKIEH, kiServerIP);
  }

  /**
   * Drops this applet's reference first, then asks KinectService to remove the service.
   */
  protected void ensureRemovedKService() {
    kService = null;
    KinectService.ensureRemovedKinectService();
  }

  /**
   * Requires exactly n arguments; null arguments always fail the check.
   */
  public static boolean swopArgsOK(final String[] args, final int n) {
    return args != null && args.length == n;
  }

  /**
   ** True if args is present and holds at least n items.
   */
  public static boolean swopArgsAtLeast(final String[] args, final int n) {
    return args != null && n <= args.length;
  }

  /**
   * A FAIL result holds "FAIL: ..." in item 0, so it never equals "OK".
   */
  public static final boolean isOKSwopResult(final String[] result) {
    return result[0] != null && result[0].equals(SWOP_ACK_OK);
  }

  public static String[] makeGoodSwopResult(final String rslta, final String rsltb) {
    String[] result = makeGoodSwopResult(2);
    result[1] = rslta;
    result[2] = rsltb;
    return result;
  }

  public static String[] makeGoodSwopResult(final String rslt) {
    final String[] result = makeGoodSwopResult(1);
    result[1] = rslt;
    return result;
  }

  /**
   * Items 1 to n are left null for the caller to fill in.
   */
  public static String[] makeGoodSwopResult(final int n) {
    String[] result = new String[1 + n];
    result[0] = SWOP_ACK_OK;
    return result;
  }

  /**
   * For example, "Invalid HNS Sign." becomes the one-item result "FAIL: Invalid HNS Sign.".
   */
  public static String[] makeBadSwopResult(final String msg) {
    final String[] result = {SWOP_ACK_FAIL + ": " + msg};
    return result;
  }

  protected SiGMLInLib getSiGMLInLib() {
    if (sigmlInLib == null) {
      sigmlInLib = new SiGMLInLib();
    }
    return sigmlInLib;
  }


  /**
   ** Kinect input test:
   **   java -cp ... evretec.EvreTecApplet [ count_tests [ server_IP ]]
   */
  private static String kisTestServerIP;
  private static int nKISTests;
  /**
   * Runs without init(), so there is no page window and requests use the internal printing
   * handler; each cycle sends one request and then waits 15 seconds.
   */
  public static void main(String[] args) throws IOException {
    final int T_CYCLE_WAIT = 15; // seconds

    setKISTestArgs(args);

    // Response-reader output settings are set before any request is sent.
    SWKSResponseReader.DO_COPY_RESPONSE = true;
    SWKSResponseReader.DO_LIST_FULL_RESPONSE = false;
    SWKSResponseReader.DO_LIST_SIGN_RESULTS = true;

    System.out.println("Number of K-server test calls: " + nKISTests);

    EvreTecApplet swspa = new EvreTecApplet();
    swspa.setKIServerIP(kisTestServerIP);

    String GKIS = SWOP_REQUEST_KINECT_INPUT_SEQUENCE;

    for (int t = 0; t != nKISTests; t++) {
      // (int)(3 * random) is 0 about one time in three, so "DGS" is chosen about a third of the
      // time and "GSL" otherwise.
      final String SL = ((int) (3.0 * Math.random()) == 0) ? "DGS" : "GSL";
      final String SW_ARGS[] = {SL};

      System.out.println("----  " + GKIS + "( " + SL + " ) " + t + "  ----");

      final String[] result = swspa.evreTecOp(GKIS, SW_ARGS);

      for (int r = 0; r != result.length; r++) {
        System.out.println(r + ": \"" + result[r] + "\"");
      }

      // Wait a prescribed time for sign performance
      try {
        Thread.sleep(1000 * T_CYCLE_WAIT);
      } catch (InterruptedException ix) {
        System.out.println("K test: " + ix);
      }
      System.out.println("Done " + T_CYCLE_WAIT + "s wait.");
      System.out.println("--------------------------------");
      System.out.println();
    }

    swspa.ensureRemovedKService();
    System.out.println("SWSPA Kinect Input test done.");
  }

  /*
   ** Sets the test count and server from main()'s arguments.
   */
  private static final void setKISTestArgs(String[] args) {
    kisTestServerIP = "localhost";
    nKISTests = 6;
    if (args == null || args.length == 0) {
    } else if (2 < args.length) {
      kisTestUsageAndFail();
    } else {
      try {
        nKISTests = Integer.parseInt(args[0]);
        System.out.println("Count tests arg=" + nKISTests);
      } catch (NumberFormatException nfx) {
        kisTestUsageAndFail();
      }
      if (1 < args.length) {
        kisTestServerIP = args[1];
        System.out.println("K-server IP arg=" + kisTestServerIP);
      }
    }
  }

  /**
   * Prints the usage lines and ends the process with status 1.
   */
  private static final void kisTestUsageAndFail() {
    final String[] MSG = {//
        "java -cp ... evretec.EvreTecApplet [ count_tests [ server_IP ]]", //
        "    defaults:", //
        "        count_tests = 6", //
        "        server_IP = localhost", //
    };
    for (String s : MSG) {
      System.out.println(s);
    }
    System.exit(1);
  }
}
