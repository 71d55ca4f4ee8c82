// Stand-in for the HamNoSys utilities of the HamNoSys / gestural SiGML conversion library. Its
// symbol list is the stand-in's own: the 8-bit form of a symbol is the char 0x21 + its position,
// the Unicode form U+E000 + its position.
package utilhc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HNSUtils {

  public static final String BETWEEN = "hambetween";

  /**
   * One row a kind of symbol: its gestural element and attribute, the symbols' common prefix, then
   * the symbols' tails, each followed by "=value" where the gestural value is not the tail.
   */
  private static final String[][] KINDS = {
      {"sign_manual", "both_hands", "hamsymm", "lr=true par=true"},
      {"handconfig", "handshape", "ham", "fist flathand=flat finger2 finger23 finger23spread"
          + " finger2345 pinch12 pinchall cee12 ceeall"},
      {"handconfig", "thumbpos", "hamthumb", "acrossmod=tight openmod=opposed outmod=slack"},
      {"handconfig", "mainbend", "ham", "fingerstraightmod=bent fingerbendmod=round"
          + " fingerhookedmod=hooked doublebent=dblbent doublehooked=dblhooked"},
      {"handconfig", "extfidir", "hamextfinger", "u ur r dr d dl l ul o uo do i ui di ol or il ir"},
      {"handconfig", "palmor", "hampalm", "u ur r dr d dl l ul"},
      {"location_bodyarm", "location", "ham", "head forehead nose mouth chin neck shoulders chest"
          + " stomach belowstomach"},
      {"location_bodyarm", "side", "hamlr", "at beside"},
      {"directedmotion", "direction", "hammove", "u d l r o i"},
      {"circularmotion", "axis", "hamcircle", "u d l r o i"},
  };

  /** The symbol names, each at its position. */
  public static final List<String> SYMBOLS = new ArrayList<String>();

  /** For each symbol but hambetween: {gestural element, attribute, value}. */
  private static final HashMap<String, String[]> GESTURAL = new HashMap<String, String[]>();

  /** For each "attribute=value": the symbol. */
  private static final HashMap<String, String> SYMBOL_FOR = new HashMap<String, String>();

  static {
    for (String[] kind : KINDS) {
      for (String tail : kind[3].split(" ")) {
        String[] tv = tail.split("=");
        String sym = kind[2] + tv[0];
        String val = tv.length == 2 ? tv[1] : tv[0];
        SYMBOLS.add(sym);
        GESTURAL.put(sym, new String[] {kind[0], kind[1], val});
        SYMBOL_FOR.putIfAbsent(kind[1] + "=" + val, sym);
      }
    }
    SYMBOLS.add(BETWEEN);
  }

  /**
   * {gestural element, attribute, value} for the symbol, or null for hambetween or an unknown
   * name.
   */
  public static String[] gestural(String sym) {
    return GESTURAL.get(sym);
  }

  /** The symbol for a gestural attribute's value, or null when there is none. */
  public static String symbolFor(String attr, String val) {
    return SYMBOL_FOR.get(attr + "=" + val);
  }

  public static char hns8(String sym) {
    return (char) (0x21 + SYMBOLS.indexOf(sym));
  }

  public static String[] hnsuFromHNS8(String[] hns8s) {
    String[] hnsus = new String[hns8s.length];
    for (int i = 0; i != hns8s.length; i++) {
      StringBuilder buf = new StringBuilder();
      for (char c : hns8s[i].toCharArray()) {
        buf.append((char) (0xE000 + c - 0x21));
      }
      hnsus[i] = buf.toString();
    }
    return hnsus;
  }

  /**
   * Each item, "HNSU<TAB>gloss", becomes an hns_sign with that gloss and a hamnosys_manual holding
   * one empty element per symbol, all inside sigml.
   */
  public static String[] sigmlFromHNSUItems(String[] items) {
    ArrayList<String> lns = new ArrayList<String>();
    lns.add("<sigml>");
    for (String item : items) {
      String[] hg = item.split("\t", 2);
      lns.add("  <hns_sign gloss=\"" + xmlEsc(hg.length == 2 ? hg[1] : "") + "\">");
      lns.add("    <hamnosys_manual>");
      for (char c : hg[0].toCharArray()) {
        lns.add("      <" + SYMBOLS.get(c - 0xE000) + "/>");
      }
      lns.add("    </hamnosys_manual>");
      lns.add("  </hns_sign>");
    }
    lns.add("</sigml>");
    return lns.toArray(new String[lns.size()]);
  }

  public static String joinLines(String[] lns) {
    StringBuilder buf = new StringBuilder();
    for (String ln : lns) {
      buf.append(ln).append('\n');
    }
    return buf.toString();
  }

  public static String xmlEsc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }
}
