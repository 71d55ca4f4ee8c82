package telterex;

import org.w3c.dom.Element;

/**
 * Watches TELTEREX element boundaries through the generator's nesting level; it reports only when
 * that level is zero.
 */
public class LingStructProcessor {
    
    private final TELTEREX2LimTELTEREX LIM_TELTEREX_GEN;

    public LingStructProcessor(TELTEREX2LimTELTEREX limswkmlgen) {
        LIM_TELTEREX_GEN = limswkmlgen;
    }

    public void startTELTEREXElement(Element el) {
        // startTELTEREXElement is called before the generator increments its level, so zero means the
        // root element starts.
        if (LIM_TELTEREX_GEN.getTELTEREXElementLevel() == 0) {
            System.out.println("LS processor: @ START.");
        }
    }

    public void endTELTEREXElement(Element el) {
        // endTELTEREXElement is called after the generator decrements its level, so zero means the
        // root element ends.
        if (LIM_TELTEREX_GEN.getTELTEREXElementLevel() == 0) {
            System.out.println("LS processor: @ END.");
        }
    }
}
