/*
 * Flattens a TELTEREX element tree into an ordered list of strings. Each sign element becomes its
 * XML text, and every other element a BEGIN marker on entry and an END marker on exit, written as
 * XML comments indented two spaces per nesting level. The visitor updates the level and sign count
 * as it goes, and getItems and getSigns read the list after the scan.
 */
package telterex;

import java.util.ArrayList;

import org.w3c.dom.Element;

import static evretec.SWUtil.*;

/** Scanner for TELTEREX files.
 *
 */
public class TELTEREXScanner extends DOMScanner {

    //===========================================================
    // Constants

    private static String SPACE = "                                                ";

    //===========================================================
    // Fields

    private ArrayList<String> items;
    private int nSigns;
    /**
     * Raised after an element's start item and lowered before its end item, so the BEGIN and END
     * markers of one element share the same indent.
     */
    private int level;

    public TELTEREXScanner(Element rootel, String[] lfeltps) {
        super(rootel, lfeltps);
    }
    public TELTEREXScanner(Element rootel) {
        super(rootel);
    }


    //===========================================================
    // Public operations

    public String[] getItems() {
        String[] itms = new String[items.size()];
        items.toArray(itms);
        return itms;
    }

    /** To access 'sign' elements only.
     */
    public String[] getSigns() {
        // Sized by nSigns, which counts the items added as sign XML text in addItemMain; this
        // relies on sign text never starting with a comment.
        String[] signs = new String[nSigns];
        int i = 0;

        for (String itm : items) {
            if (isSignItem(itm)) {
                signs[i] = itm;
                ++i;
            }
        }

        return signs;
    }

    public int getSignCount() {
        return nSigns;
    }

    //=========================================================================
    // Hooks from scanner
    
    @Override
    protected void initScanData() {
        items = new ArrayList<String>();
        nSigns = 0;
        level = 0;
    }

    @Override
    protected ElVisitor makeElVisitor() {
        return new TELTEREXElHandler();
    }

    private class TELTEREXElHandler implements ElVisitor {
        @Override
        public void visitElPre(Element el) {
            addItemMain(el);
            ++level;
        }

        @Override
        public void visitElPost(Element el) {
            --level;
            maybeAddItemTail(el);
        }
    }

    //===========================================================
    // Basic helpers

    private String currentIndent() {
        // Example: at level 3 the indent is six spaces; deeper levels stop at the full length of
        // SPACE.
        return SPACE.substring(0, Math.min(level*2, SPACE.length()));
    }

    private String elBeginMarker(String eltp) {
        return elMarker(eltp, "BEGIN");
    }

    private String elEndMarker(String eltp) {
        return elMarker(eltp, "END");
    }

    private String elMarker(String eltp, String kind) {
        final String MARKER_STR = "%s<!-- %s %s -->\n";
        return String.format(MARKER_STR, currentIndent(), kind, eltp);
    }

    private static boolean isSignItem(String itm) {
        // Markers start with indentation and then the comment opener, so trimming first makes the
        // test independent of depth.
        return !itm.trim().startsWith("<!--");
    }
    

    //===========================================================
    // Analysis helpers

    private void addItemMain(Element el) {
        // special handling of sign elements 
        boolean IS_SIGN = isElOfTypeIC(el,"sign");
        if (IS_SIGN) { ++nSigns; }
        items.add(IS_SIGN ?
                  xmlText(el)
                  : elBeginMarker(elType(el)));
    }

    private void maybeAddItemTail(Element el) {
        // Signs produce a single item, so they get no END marker.
        if (!isElOfTypeIC(el,"sign")) {
            items.add(elEndMarker(elType(el)));
        }
    }
    
}//class TELTEREXScanner
