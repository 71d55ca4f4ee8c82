// Stand-in for the small timing utility: shows the milliseconds since the timer was made.
package jautil;

public class JATimer {

  private final long t0 = System.currentTimeMillis();

  public void showTimeMS(String label) {
    System.out.println(label + " " + (System.currentTimeMillis() - t0) + "ms");
  }
}
