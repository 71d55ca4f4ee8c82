// Stand-in for the conversion library's HamNoSys sign: its manual HamNoSys, in the stand-in's
// 8-bit form (see utilhc.HNSUtils), and its gloss.
package hnscnvt;

public class HNSSign {

  private final String man;
  private final String gloss;

  public HNSSign(String man, String gloss) {
    this.man = man;
    this.gloss = gloss;
  }

  public String man() {
    return man;
  }

  public String gloss() {
    return gloss;
  }
}
