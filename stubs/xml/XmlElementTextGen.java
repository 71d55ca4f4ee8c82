// Stand-in for the XML text utility: an element's XML text, indented, through javax.xml.transform.
package xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

public class XmlElementTextGen {

  private final boolean withDecl;

  /**
   * @param withdecl whether an XML declaration comes first.
   */
  public XmlElementTextGen(boolean withdecl) {
    withDecl = withdecl;
  }

  public String getText(Element el) throws TransformerConfigurationException, TransformerException {
    Transformer tf = TransformerFactory.newInstance().newTransformer();
    tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, withDecl ? "no" : "yes");
    tf.setOutputProperty(OutputKeys.INDENT, "yes");
    tf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
    StringWriter out = new StringWriter();
    tf.transform(new DOMSource(el), new StreamResult(out));
    // The whitespace that the element already holds would otherwise stand on lines of its own.
    String text = out.toString().replaceAll("(?m)^[ \t]*\r?\n", "");
    return text.endsWith("\n") ? text : text + "\n";
  }
}
