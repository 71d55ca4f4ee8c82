// Stand-in for the conversion library's gestural-to-HamNoSys generator: it holds the exception
// that sigmlinlib.SiGMLInLib throws when a gestural sign cannot be converted.
package hnsgen;

public class GToHNSSignSiGML {

  public static class GToHNSException extends Exception {

    public GToHNSException(String msg) {
      super(msg);
    }
  }
}
