/*
 * Converts a LimEvreTecML element tree into SiGML text. It scans the tree with DOMScanner and
 * looks up each sign_event's signIndex in the sign-definition array. makeL2S builds the converter
 * and runs the scan. initScanData writes the opening lines into the buffer, each sign_event start
 * appends one sign definition, and getSiGMLText appends the closing lines and returns the whole
 * text.
 */
package telterex;

import org.w3c.dom.Element;

import static evretec.SWUtil.*;

/** LimTELTEREXEl --> SiGML
 *
 */
public class LimTELTEREX2SiGML extends DOMScanner {
    //=========================================================================
    // Constants

    private static final String PFX = "LimTELTEREX2SiGML: ";

    /**
     * Each entry is written followed by a newline, so the empty last entry leaves a blank line
     * after the opening sigml tag.
     */
    private static final String[] SIGML_TEXT_START = new String[] {
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<sigml>",
        ""
    };

    private static final String[] SIGML_TEXT_END = new String[] {
        "",
        "</sigml>"
    };

    /**
     * Written in place of a sign whose index falls outside sigmlForSigns, so the output still has
     * one sign per indexed sign_event.
     */
    private static final String DUMMY_SIGN = "<hamgestural_sign gloss=\"DUMMY\"><sign_manual/></hamgestural_sign>";

    //=========================================================================
    // Public operations

    public static LimTELTEREX2SiGML makeL2S(Element lswkmlel, String[] signdefs) {
        LimTELTEREX2SiGML l2s = new LimTELTEREX2SiGML(lswkmlel, signdefs);
        l2s.performScan();
        return l2s;
    }
    
    /**
     * Appends the closing lines to the same buffer the scan filled and returns everything; the
     * text is complete only after makeL2S has run the scan.
     */
    public String getSiGMLText() {
        for (String steln : SIGML_TEXT_END) {
            sigmlBuf.append(steln);
            sigmlBuf.append('\n');
        }
        return sigmlBuf.toString();
    }

    //=========================================================================
    // Fields

    private String[] sigmlForSigns;
    private StringBuilder sigmlBuf;

    //=========================================================================
    // Constructor

    private LimTELTEREX2SiGML(Element lswkmlel, String[] signdefs) {
        super(lswkmlel);
        sigmlForSigns = signdefs;
    }

    //=========================================================================
    // Hooks from scanner
        
    @Override
    protected void initScanData() {
        final int N = sigmlForSigns.length;
        // Starting capacity is a size guess of 512 characters per sign definition; with zero
        // definitions it starts empty and grows as text is appended.
        sigmlBuf = new StringBuilder(N * 512);
        for (String stsln : SIGML_TEXT_START) {
            sigmlBuf.append(stsln);
            sigmlBuf.append('\n');
        }
    }

    @Override
    protected ElVisitor makeElVisitor() {
        return new LimTELTEREXElHandler();
    }

    private class LimTELTEREXElHandler implements ElVisitor {
        @Override
        public void visitElPre(Element el) {
            startElement(el);
        }

        @Override
        public void visitElPost(Element el) {
            endElement(el);
        }
    }

    //====================================================================
    // Helpers
    
    private void startElement(Element el) {
        if (isElOfTypeIC(el,"sign_event")) {
            // Reads the index written by TELTEREX2LimTELTEREX.generateSignEventElement; both classes
            // share the attribute name constant.
            Integer signix = optIntAttrib(TELTEREX2LimTELTEREX.SIGN_INDEX_ATTR, el);
            // A sign_event without the index adds nothing to the output, so the SiGML then holds
            // fewer signs than the sign track.
            if (signix == null) {
                System.out.println(PFX + "missing " + TELTEREX2LimTELTEREX.SIGN_INDEX_ATTR + " attribute.");
            } else {
                sigmlBuf.append(signTextWithIndex(signix));
                sigmlBuf.append('\n');
            }
        }
    }

    private void endElement(Element el) {
    }

    private String signTextWithIndex(int i) {
        String signtxt = DUMMY_SIGN;
        // Example: with five definitions, index 3 returns sigmlForSigns[3], while 5 or -1 prints a
        // warning and returns DUMMY_SIGN.
        if (0 <= i && i < sigmlForSigns.length) {
            signtxt = sigmlForSigns[i];
        } else {
            System.out.println(PFX + "invalid sign index " + i + ".");
        }
        return signtxt;
    }

}// class LimTELTEREX2SiGML
