package telterex.wp4;

/** Configuration constants, unrelated to file format
 */
public class Cst {

    /** Time interval between consecutive signs in a sequence */
    public static final double time_nextInSequence = 10.0;
    /** Time skipped at end of segment */
    public static final double time_nextSegment = 20.0;
    /** Time between an optional item in an enumeration/alternative completely inside the previous item */
    public static final double time_nextAltItem = 5.0;
    /** Duration of head position for alternative items */
    public static final double time_altItemHdMvt = 5.0;
    /** Time between an enumeration item completely inside the previous item */
    public static final double time_nextEnumItem = 5.0;
    /** Duration of head position for enumeration items */
    public static final double time_enumItemHdMvt = 5.0;

    //production track names
    public static final String trackName_manual = "sign";
    /**
     * Track names become output element names through the track and event suffixes, for example
     * "headpos_track" and "headpos_event".
     */
    public static final String trackName_headPos = "headpos";
    public static final String trackName_jaw = "jaw";

    /* XML input document element names */
    public static final String XMLin_root = "EvreTecML";
    /**
     * This is a second accepted root name; processDOM treats it exactly like XMLin_root.
     */
    public static final String XMLin_root_x = "siwikipage";
    public static final String XMLin_segment = "segment";
    public static final String XMLin_structure = "structure";
    public static final String XMLin_structArg = "struct_arg";
    public static final String XMLin_sign = "sign";
    /* XML input attribute names */
    public static final String XMLin_structure_attrName = "name";
    public static final String XMLin_structArg_attrName = "name";
    public static final String XMLin_sign_attrModified = "modified";
    public static final String XMLin_sign_attrKind = "kind";
    public static final String XMLin_sign_attrLexID = "lexid";
    public static final String XMLin_sign_attrLeadTime = "naturalLeadTime";
    public static final String XMLin_sign_attrDuration = "naturalDuration";
    public static final String XMLin_sign_attrHandedness = "naturalHandedness";
    /* known structure names, that have special treatment for WP4 */
    public static final String XMLin_structName_enumList = "enum";
    public static final String XMLin_structName_altList = "alt";
    /* known values for sign attribute kind */
    public static final String XMLin_signKind_lexical = "lexentry";
    public static final String XMLin_signKind_SiGML = "sigml";
    public static final String XMLin_signKind_CAS = "cas";
    /* kinds for struct arguments that have actual processing */
    public static final String XMLin_structEnum_item = "item";
    public static final String XMLin_structAlt_item = "item";
    
    /**
     * The output root holds one child element per track.
     */
    public static final String XMLout_root = "LimEvreTecML";
    public static final String XMLout_trackSuffix = "_track";
    public static final String XMLout_eventSuffix = "_event";
    public static final String XMLout_event_attrStart = "startTime";
    public static final String XMLout_event_attrDuration = "duration";
    public static final String XMLout_sign_attrKind = "kind";
    public static final String XMLout_sign_attrHandedness = "handedness";
    public static final String XMLout_sign_attrLexID = "lexID";

    /** Convenience function to use case-insensitive string equality test
     */
    static public boolean strEq(String a, String b) {
        // Compares after lower-casing both sides, so a null argument throws a
        // NullPointerException.
        return a.toLowerCase().compareTo(b.toLowerCase()) == 0;
    }

    /** A simple hook for messages for debugging purposes during development
     */
    static public void TRACE(String msg) {
        System.out.println("** Trace: " + msg);
    }

    /** Verify statement; ditch the program (only) if failure */
    static public void ASSERT(boolean cond, String msg) {
        // On failure this prints a stack trace for the call site and then ends the whole JVM with
        // status 1; it does not throw to the caller.
        if (! cond) {
            System.err.println("!!! Assertion FAILED: " + msg);
            try { throw new Exception("Assertion FAILURE trace ..."); } 
            catch (Exception x) { x.printStackTrace(); System.exit(1); }
        }
    }


}
