package telterex.wp4;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import evretec.SWUtil;

/** Events that start at an absolute date to be laid out on a score;
 * each event contains a DOM element representing its contents but the
 * details of its structure are only known to the output module that
 * reads the score data, not here since here we never attempt to read
 * out/interpret the contents of the DOM object.  Time is specified in
 * some unit that we'll never name explicitly.
 */
public final class Event {

    /**
     * An event is immutable: delayed and changed return new events rather than modifying this one.
     */
    private double start, duration;
    private Element event_contents;
    private String containing_track;
    /**
     * Shared by every mk* builder, so all event contents are created in this one document unless
     * set_output_doc replaces it.
     */
    private static Document owner_doc;

    static {
        try {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            owner_doc = dbfac.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A null document here makes every mk* builder that creates an element fail when it is
            // called.
            owner_doc = null;
        }
    }

    /**
     * Call this before building events whose contents should belong to the output document.
     */
    public static void set_output_doc(Document doc) {
        owner_doc = doc;
    }

    private Event(String track, double st, double dur,
            /*nullable*/ Element contentsDOM) {
        start = st;
        duration = dur;
        event_contents = contentsDOM;
        containing_track = track;
    }

    public String track() {
        return containing_track;
    }

    public Element eventDOM() {
        // A deep clone, so callers and copied events never share or alter this event's contents.
        return event_contents == null ? null : (Element) event_contents.cloneNode(true);
    }

    public String eventStr() {
        // Needs non-null contents; events from mkEmpty and the head and jaw builders have none.
        return event_contents.getNodeName() + ": " + SWUtil.xmlText(event_contents);
    }

    public double start() {
        return start;
    }

    // rounded to four decimal places -- only to allow printing
    // numbers nicely
    public double duration() {
        // Example: 2.123456 is reported as 2.1235. end, the output attributes and stretching all
        // use this rounded value.
        return Math.round(10000.0 * duration) / 10000.0;
    }

    public double end() {
        return start() + duration();
    }

    public boolean covers(double date) {
        // Both ends are inclusive, so an event ending at 5 and one starting at 5 both cover date 5
        // and also overlap.
        return start() <= date && date <= end();
    }

    public boolean overlaps(Event other) {
        return start() <= other.end()
                && other.start() <= end();
    }

    public Event delayed(double offset) {
        return new Event(track(), start() + offset, duration(), eventDOM());
    }

    public Event changed(double st, double dur) {
        return new Event(track(), st, dur, eventDOM());
    }

    public Element toDOM(Document doc) {
        Element res = doc.createElement(containing_track + Cst.XMLout_eventSuffix);
        res.setAttribute(Cst.XMLout_event_attrStart, String.valueOf(start()));
        res.setAttribute(Cst.XMLout_event_attrDuration, String.valueOf(duration()));
        if (event_contents != null)
            res.appendChild(eventDOM());
        return res;
    }

    public Element toDOM() {
        return toDOM(owner_doc);
    }

    @Override
    public String toString() {
        String timestr = "[" + start() + ", " + end()
                + "] lasts " + duration();
        return event_contents == null ?
                timestr : timestr + ", " + eventStr();
    }

    // Dummy event to allow testing the score model on sign sequences
    static public Event mkEmpty(String t, double st, double dur) {
        return new Event(t, st, dur, null);
    }

    static public Event mkLexEntry(double st, double dur, String lexID) {
        Element sgn = owner_doc.createElement(Cst.XMLin_sign);
        sgn.setAttribute(Cst.XMLout_sign_attrKind, Cst.XMLin_signKind_lexical);
        sgn.setAttribute(Cst.XMLout_sign_attrLexID, lexID);
        // Handedness is always written as "2" here, whatever the input sign declared.
        sgn.setAttribute(Cst.XMLout_sign_attrHandedness, "2");
        return new Event(Cst.trackName_manual, st, dur, sgn);
    }

    static public Event mkSiGML(double st, double dur, Element sigml, /*null*/String lexID) {
        Element sgn = owner_doc.createElement(Cst.XMLin_sign);
        sgn.setAttribute(Cst.XMLout_sign_attrKind, Cst.XMLin_signKind_SiGML);
        sgn.setAttribute(Cst.XMLout_sign_attrHandedness, "2");
        if (lexID != null)
            sgn.setAttribute(Cst.XMLout_sign_attrLexID, lexID);
        // The SiGML subtree is copied, so the input document is never modified.
        sgn.appendChild(owner_doc.importNode(sigml, true));
        return new Event(Cst.trackName_manual, st, dur, sgn);
    }


    static public Event mkHeadEnumItem(double st) {
        Element hd = null; //TODO
        return new Event(Cst.trackName_headPos, st, Cst.time_enumItemHdMvt, hd);
    }

    static public Event mkHeadAltItem(double st) {
        Element hd = null; //TODO
        return new Event(Cst.trackName_headPos, st, Cst.time_altItemHdMvt, hd);
    }

    static public Event mkJawDrop(double st, double dur, int intensity) {
        Element jaw = null; //TODO
        return new Event(Cst.trackName_jaw, st, dur, jaw);
    }


}
