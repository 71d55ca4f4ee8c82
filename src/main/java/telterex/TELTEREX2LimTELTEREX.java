/*
 * Turns a TELTEREX element tree into a LimEvreTecML tree: a LimEvreTecML root holding a sign_track
 * with one sign_event per TELTEREX sign element, in scan order. makeS2L constructs the generator
 * and runs the scan. startElement and endElement keep a nesting level that LingStructProcessor
 * reads, and each sign start produces a numbered sign_event with an optional duration. When the
 * level returns to zero after the root element ends, the collected tracks are attached to the
 * root. The sign definitions are only carried along for the SiGML step.
 */
package telterex;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static evretec.SWUtil.*;

/** TELTEREX --> LimTELTEREXEl
 *
 */
public class TELTEREX2LimTELTEREX extends DOMScanner {

    //===========================================================
    // Constants

    private static final String[] SIGN_LEAF_TYPES = new String[] { "sign" };

    /**
     * Tags of the input TELTEREX elements that startElement and endElement tell apart.
     */
    private static final String STRUCTURE_TAG = "structure";
    private static final String STRUCT_ARG_TAG = "struct_arg";
    private static final String SIGN_TAG = "sign";
    
    public static final String DURATION_ATTR = "duration";
    /**
     * Public so LimTELTEREX2SiGML reads the same attribute name; its value is the zero-based
     * position of the sign in the track.
     */
    public static final String SIGN_INDEX_ATTR = "signIndex";
    public static final String LIMSWKML_TAG = "LimEvreTecML";
    public static final String SIGN_TRACK_TAG = "sign_track";
    public static final String SIGN_EVENT_TAG = "sign_event";

    //=========================================================================
    // Public operations

    /** Use factory to create LimEvreTecML generator, which also performs the generation. */
    public static TELTEREX2LimTELTEREX makeS2L(Element swkmlroot, String[] signdefs) {
        TELTEREX2LimTELTEREX s2l = new TELTEREX2LimTELTEREX(swkmlroot, signdefs);
        s2l.performScan();
        return s2l;
    }

    public int getSignCount() {
        return nSigns;
    }

    /**
     * Returns the array given to makeS2L itself, for passing on to LimTELTEREX2SiGML.
     */
    public String[] getSignDefs() {
        return sigmlForSigns;
    }

    /**
     * The root's tracks are attached only when the root TELTEREX element ends, so before that the
     * root has no children.
     */
    public Element getLimTELTEREXEl() {
        return limTELTEREXEl;
    }
    public String getLimEvreTecMLText() {
        return xmlText(limTELTEREXEl);
    }

    //=========================================================================
    // Fields

    private String[] sigmlForSigns;

    /**
     * Depth of the input element being handled: raised after startElement's work and lowered
     * before endElement's, so both hooks see the same value for one element.
     */
    private int inputElLevel;
    private int nSigns;
    private Document limswkmlDoc;
    private Element limTELTEREXEl;
    private ArrayList<Element> trackEls;
    
    private Element signTrackEl;

    /** Processor for 'structure' aspects of the input. */
    private LingStructProcessor lStructHandler;

    //=========================================================================
    // Constructor

    private TELTEREX2LimTELTEREX(Element rootel, String[] signs) {
        // Sign elements are passed to the scanner as leaf types.
        super(rootel, SIGN_LEAF_TYPES);
        sigmlForSigns = signs;
    }

    //=========================================================================
    // Accessors and accessing operations

    public void addTrackElement(Element tel) {
        trackEls.add(tel);
    }

    /**
     * The sign count also serves as the next signIndex, so it grows only here, once per appended
     * sign_event.
     */
    public void appendToSignTrack(Element sevtel) {
        signTrackEl.appendChild(sevtel);
        ++nSigns;
    }

    //=========================================================================
    // Generation operations

    public Element makeLimTELTEREXEl(String tag) {
        // Creates an element in limswkmlDoc without attaching it anywhere.
        return limswkmlDoc.createElement(tag);
    }

    public Element makeLimTELTEREXEl(String tag, Element parent) {
        Element newel = limswkmlDoc.createElement(tag);
        parent.appendChild(newel);
        return newel;
    }

    /** Generate 'sign_event' limswkml element from TELTEREX sign element ('el').
     */
    public void generateSignEventElement(Element el) {
        Element sevtel = makeLimTELTEREXEl(SIGN_EVENT_TAG);
        // The index is taken before appendToSignTrack increments nSigns, so signs are numbered 0,
        // 1, 2 and so on in scan order.
        sevtel.setAttribute(SIGN_INDEX_ATTR, "" + nSigns);

        // compute/get duration from TELTEREX
        Double leadtdbl = optDoubleAttribLC("naturalLeadTime", el);
        Double durdbl = optDoubleAttribLC("naturalDuration", el);
        // The duration is written only if at least one of the two attributes is present; a missing
        // one counts as zero.
        if (leadtdbl != null ///
            || durdbl != null) {
            double dur = 0;
            dur += leadtdbl==null? 0.0 : leadtdbl;
            dur += durdbl==null? 0.0 : durdbl;
            // round to 4 decimal places
            final double DVAL = Math.round(10*1000*dur) / 10000.0;
            sevtel.setAttribute(DURATION_ATTR, String.format("%.4f", DVAL));
        }

        // add sign_event to sequence
        System.out.println("generated sign_evt " + nSigns);
        appendToSignTrack(sevtel);
    }

    //=========================================================================
    // Other misc data

    public int getTELTEREXElementLevel() {
        return inputElLevel;
    }

    //=========================================================================
    // Hooks from scanner
    
    @Override
    protected void initScanData() {
        nSigns = 0;

        inputElLevel = 0;

        limswkmlDoc = makeNewXMLDoc();
        limTELTEREXEl = makeLimTELTEREXEl(LIMSWKML_TAG);

        trackEls = new ArrayList<Element>();
        // The sign track is created without a parent and attached to the root only in
        // completeLimTELTEREXGen.
        signTrackEl = makeLimTELTEREXEl(SIGN_TRACK_TAG);
        // Registered in trackEls so completeLimTELTEREXGen appends it to the root.
        addTrackElement(signTrackEl);

        // The processor keeps a reference to this generator and reads inputElLevel through it on
        // every element boundary.
        lStructHandler = new LingStructProcessor(this);
    }

    /** Called when the TELTEREX element stack becomes empty. */
    protected void completeLimTELTEREXGen() {
        // Tracks are appended in the order they were added to trackEls.
        for (Element tel : trackEls) {
            limTELTEREXEl.appendChild(tel);
        }
    }

    @Override
    protected ElVisitor makeElVisitor() {
        return new TELTEREXElHandler();
    }

    private class TELTEREXElHandler implements ElVisitor {
        @Override
        public void visitElPre(Element el) {
            startElement(el);
        }

        @Override
        public void visitElPost(Element el) {
            endElement(el);
        }
    }

    protected void startElement(Element el) {
        // pass to lingstuct handler
        lStructHandler.startTELTEREXElement(el);

        // main processing associated with TELTEREX element
        if (isElOfTypeIC(el, STRUCTURE_TAG)) {
            System.out.println("Start structure");
        } else if (isElOfTypeIC(el, STRUCT_ARG_TAG)) {
            System.out.println("Start struct_arg");
        } else if (isElOfTypeIC(el,SIGN_TAG)) {
            generateSignEventElement(el);
        }

        ++inputElLevel;
    }

    protected void endElement(Element el) {
        --inputElLevel;

        if (isElOfTypeIC(el, STRUCTURE_TAG)) {
            System.out.println("End structure");
        } else if (isElOfTypeIC(el, STRUCT_ARG_TAG)) {
            System.out.println("End struct_arg");
        } else if (isElOfTypeIC(el, SIGN_TAG)) {
        }

        // pass to lingstuct handler
        lStructHandler.endTELTEREXElement(el);

        // Example: for a root with one sign child, the level goes 0 to 1 at root start and 1 to 2
        // at sign start, then back to 1 and 0 on the ends, so completion runs once, when the root
        // ends.
        if (inputElLevel == 0) {
            completeLimTELTEREXGen();
        }
    }

}
// class TELTEREX2LimTELTEREX
