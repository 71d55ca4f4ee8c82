/*
 * Converts ids among three numberings of the same entries: DSLex, FcHNS and GSLDict session/index
 * pairs, with GSLDict conversions routed through FcHNS. The numberings differ only in where the
 * on-foot entry sits, and each conversion is undone by its counterpart.
 */
package evretec;

public class FixDSLexMappings {

    // FcHNS IDs:		1..1046
    // GSLDict IDs:		sessions: 1..42, 25 per session except 21 in the last

    public static final int
        DS_LEX_ID_LAST = 1046, FC_HNS_ID_LAST = 1046,
        GSL_DICT_SESSION_SIZE = 25,
        GSL_DICT_SESSION_ID_LAST = 42,
        GSL_DICT_INDEX_LAST = 21;
    public static final int
        DS_LEX_ID_ON_FOOT = 116,
        FC_HNS_ID_ON_FOOT = 609,
        GSL_DICT_SESSION_ID_ON_FOOT = 42,
        GSL_DICT_INDEX_ON_FOOT = 21;

    public static final int gslDict2dsLex(int sid, int ix) {
        return fcHNS2dsLex(gslDict2fcHNS(sid, ix));
    }

    public static final int dsLex2gslDictSID(int d) {
        return fcHNS2gslDictSID(dsLex2fcHNS(d));
    }

    public static final int dsLex2gslDictSIndex(int d) {
        return fcHNS2gslDictIndex(dsLex2fcHNS(d));
    }

    public static final int dsLex2fcHNS(int d) {
        // DSLex 116 becomes FcHNS 609, and DSLex 117..609 shift down one, so DSLex 117 gives FcHNS
        // 116; other ids pass through unchanged.
        return d == DS_LEX_ID_ON_FOOT
            ? FC_HNS_ID_ON_FOOT
            : DS_LEX_ID_ON_FOOT < d && d <= FC_HNS_ID_ON_FOOT ? d - 1 : d;
    }

    public static final int fcHNS2dsLex(int f) {
        return f == FC_HNS_ID_ON_FOOT
            ? DS_LEX_ID_ON_FOOT
            : f >= DS_LEX_ID_ON_FOOT && FC_HNS_ID_ON_FOOT >= f ? f + 1 : f;
    }

    public static final int fcHNS2gslDictSID(int f) {
        // Example: FcHNS 609 adjusts to 1046, giving session (1045 / 25) + 1 = 42 and, in
        // fcHNS2gslDictIndex, index (1045 % 25) + 1 = 21.
        return ((adjFCHNS4gslDict(f) - 1) / GSL_DICT_SESSION_SIZE) + 1;
    }

    public static final int fcHNS2gslDictIndex(int f) {
        return ((adjFCHNS4gslDict(f) - 1) % GSL_DICT_SESSION_SIZE) + 1;
    }

    public static final int gslDict2fcHNS(int sid, int ix) {
        // Flattens the pair to a 1-based position, e.g. session 2, index 3 gives 28.
        final int GSL_IX = ((sid - 1) * GSL_DICT_SESSION_SIZE) + ix;
        return adjGSLDict4fcHNS(GSL_IX);
    }

    private static final int adjFCHNS4gslDict(int f) {
        // Moves FcHNS 609 to the last slot, 1046, and shifts ids above it down one to close the
        // gap.
        return f == FC_HNS_ID_ON_FOOT ? FC_HNS_ID_LAST : f < FC_HNS_ID_ON_FOOT ? f : f - 1;
    }

    private static final int adjGSLDict4fcHNS(int g) {
        return invAdjFCHNS4gslDict(g);
    }

    private static final int invAdjFCHNS4gslDict(int g) {
        return g == FC_HNS_ID_LAST ? FC_HNS_ID_ON_FOOT
            : g < FC_HNS_ID_ON_FOOT ? g : g + 1;
    }

}
