// Stand-in for the player's utility that finds the outermost applet of a page.
package app.util;

import java.applet.Applet;
import java.awt.Container;

public class OutermostAppletFinder {

  /**
   * The outermost Applet among the given applet and its AWT parents.
   */
  public static Applet getOutermost(Applet applet) {
    Applet outer = applet;
    for (Container c = applet == null ? null : applet.getParent(); c != null; c = c.getParent()) {
      if (c instanceof Applet) {
        outer = (Applet) c;
      }
    }
    return outer;
  }
}
