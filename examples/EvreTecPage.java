// Plays the web page's part for the applet, as a browser's Java plug-in and the page's JavaScript
// would: gives the applet its tag (an AppletStub, no parameters), init()s it, calls evreTecOp()
// for each OP and prints each result's strings, then stop()s and destroy()s it. What the applet
// calls on the page (swKinectInputDone) is printed by the JSObject stand-in.
//
//   java --limit-modules java.se,jdk.compiler -cp target/classes examples/EvreTecPage.java \
//       OP [ARG ...] [-- OP [ARG ...]] ...
//
// An ARG written @FILE stands for the text of that file.

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import evretec.EvreTecApplet;

@SuppressWarnings("removal")
public class EvreTecPage {

  public static void main(String[] args) throws Exception {
    EvreTecApplet applet = new EvreTecApplet();
    applet.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return null; }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    applet.init();

    List<String> call = new ArrayList<String>();
    // A null is appended so the last call runs at the end of the arguments without a trailing
    // "--". An empty call, as from a leading or doubled "--", is skipped.
    for (String arg : Arrays.copyOf(args, args.length + 1)) {
      if (arg != null && !arg.equals("--")) {
        call.add(arg.startsWith("@") ? Files.readString(Path.of(arg.substring(1))) : arg);
      } else if (!call.isEmpty()) {
        // The first word of a call is the OP and the rest are its arguments.
        String op = call.remove(0);
        String[] result = applet.evreTecOp(op, call.toArray(new String[call.size()]));
        System.out.println("== " + op + " ==");
        for (int i = 0; i != result.length; i++) {
          System.out.println(i + ": " + result[i]);
        }
        // Cleared so the next OP starts with no arguments.
        call.clear();
      }
    }

    applet.stop();
    applet.destroy();
  }
}
