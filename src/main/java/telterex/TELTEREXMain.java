/*
 * Runs the conversion chain on a bundled sample. The TELTEREX resource is parsed,
 * TELTEREX2LimTELTEREX builds the LimEvreTecML tree, and LimTELTEREX2SiGML turns that tree plus
 * placeholder sign definitions into SiGML; both texts are printed. The same input element is then
 * passed to the WP4 processing, which builds a Score and prints its structure and its XML.
 */
package telterex;

import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static evretec.SWUtil.*;

import telterex.wp4.Event;
import telterex.wp4.Score;
import telterex.wp4.WP4;

/** Test/usage of TELTEREX-related stuff.
 *
 */
public class TELTEREXMain {

    public static void main(String[] args) throws ParserConfigurationException {
        tryUEASWKMLProcessing();
    }

    private static void tryUEASWKMLProcessing() throws ParserConfigurationException {
        //==============================================================
        // VVVV TEMP/TEST VVVV
        final String TELTEREX_PATH = "telterex-sample-D.xml";
        final InputStream swkmlins = getLocalResourceStream(TELTEREX_PATH, TELTEREXMain.class);
        final Element swkmlel = getXMLDocElementOrNull(swkmlins);
        System.out.println("Input file:  " + TELTEREX_PATH);
        System.out.println("Doc el type: " + swkmlel.getTagName());

        final String FAKE_SIGN = "<hamgestural_sign gloss=\"FAKE_SIGN_%d\">"
            + "<sign_manual/>"
            + "</hamgestural_sign>";
        // Five placeholder definitions with glosses FAKE_SIGN_0 to FAKE_SIGN_4; a sign_event whose
        // index is 5 or more gets DUMMY_SIGN in the SiGML instead.
        final int N_D = 5;
        final String[] dsigns = new String[N_D];
        for (int i=0; i!=N_D; ++i) {
            dsigns[i] = String.format(FAKE_SIGN, i);
        }

        TELTEREX2LimTELTEREX limswkmlgen = TELTEREX2LimTELTEREX.makeS2L(swkmlel, dsigns);
        // Text of the generated root, whose tracks are attached once the scan has closed the root
        // element.
        String LIMSWKML = limswkmlgen.getLimEvreTecMLText();
        final int N_SIGNS = limswkmlgen.getSignCount();

        System.out.println("#Signs =" + N_SIGNS);
        System.out.println();
        System.out.println("========  LimEvreTecML  ========");
        System.out.print(LIMSWKML);
        System.out.println("================");
        System.out.println();

        //----------------------------------
        // VVVV Lim EvreTecML --> SiGML VVVV
        //----------------------------------

        Element LIM_TELTEREX_EL = limswkmlgen.getLimTELTEREXEl();
        // The same array given to makeS2L, so the sign_event indices address the placeholders
        // built above.
        String[] SIGN_DEFS = limswkmlgen.getSignDefs();
        LimTELTEREX2SiGML l2s = LimTELTEREX2SiGML.makeL2S(LIM_TELTEREX_EL, SIGN_DEFS);
        String SIGML = l2s.getSiGMLText();

        System.out.println("========  SiGML(+)  ========");
        System.out.print(SIGML);
        System.out.println("================");
        System.out.println();
        // ^^^^ TEMP/TEST ^^^^
        //==============================================================

        tryLIMSIProcessing(swkmlel);

    }//tryUEASWKMLProcessing()


    /**
     * Not called from main; it is kept to show TELTEREXScanner usage.
     */
    private static void tryUEAProcessingOLD(Element swkmlel) {
        final String[] LEAF_TYPES = new String[] { "sign" };
        final TELTEREXScanner scanner = new TELTEREXScanner(swkmlel, LEAF_TYPES);

        // Items are printed with print, not println, because each marker already ends in a
        // newline.
        String[] items = scanner.getItems();
        System.out.println("#Items =" + items.length);
        for (String item : items) {
            System.out.print(item);
        }
        System.out.println("================");

        System.out.println();
        System.out.println("#Signs =" + scanner.getSignCount());
        // getSigns keeps only items that do not start with a comment marker, which here are the
        // sign texts.
        String[] signs = scanner.getSigns();
        for (String sign : signs) {
            System.out.println("----------------");
            System.out.print(sign);
        }
        System.out.println("================");
    }

    private static void tryLIMSIProcessing(Element swkmlel) throws ParserConfigurationException {
        // FOR TEST PURPOSES, MAKE OUTPUT DOC HERE
        final Document outdoc = makeNewXMLDoc();

        Event.set_output_doc(outdoc);
        final Score s = WP4.processDOM(swkmlel);

        System.out.println("--------");
        System.out.println("Score structure:");
        s.print();
        Element sel = s.toDOM(outdoc);
        System.out.println("--------");
        System.out.println("Score XML:");
        System.out.print(xmlText(sel));
        System.out.println("--------");

    }
    
}// class TELTEREXMain
