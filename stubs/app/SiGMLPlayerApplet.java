// Stand-in for the signing-avatar player applet that EvreTecApplet extends: no GUI and no avatar,
// only the members the project calls. Its options are the Java system properties.
package app;

import java.applet.Applet;

public class SiGMLPlayerApplet extends Applet {

  private final Options opts = new Options();

  /**
   * The player's options: each key answers the Java system property of that name.
   */
  public static class Options {
    public String getStringProperty(String key) {
      return System.getProperty(key);
    }
  }

  public Options getOpts() {
    return opts;
  }

  @Override
  public void init() {
  }

  @Override
  public void stop() {
  }
}
