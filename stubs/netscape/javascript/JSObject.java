// Stand-in for the browser plug-in's netscape.javascript.JSObject. The window it returns stands
// for the page: a call prints the function name and its arguments on standard output.
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject {

  public abstract Object call(String fun, Object[] args);

  public static JSObject getWindow(Applet applet) {
    return new JSObject() {
      @Override
      public Object call(String fun, Object[] args) {
        // Unlike the plug-in, which runs the page's function, this only prints the call and
        // returns null.
        StringBuilder buf = new StringBuilder(fun).append('(');
        for (int i = 0; args != null && i != args.length; i++) {
          buf.append(i == 0 ? "" : ", ").append('"').append(args[i]).append('"');
        }
        System.out.println(buf.append(')'));
        return null;
      }
    };
  }
}
