// Stand-in for the SiGML animation engine's loader (a renderer, not rebuilt). Each sign
// (hns_sign or hamgestural_sign) gets 10 frames for every child element of its manual part, and
// at least 10.
package sigmlanim;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import app.SiGMLPlayerApplet;

public class StreamedAnimationLoader {

  private static final int FRAMES_PER_PART = 10;

  private final Reader sigmlReader;
  private final SiGMLAnimation anim = new SiGMLAnimation();

  public StreamedAnimationLoader(SiGMLPlayerApplet.Options opts, Reader sigml) {
    sigmlReader = sigml;
  }

  /**
   * Reads the whole SiGML document. Malformed SiGML gives an IllegalArgumentException carrying the
   * parser's message.
   */
  public void processSiGML() {
    Element root;
    try {
      root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(new InputSource(sigmlReader)).getDocumentElement();
    } catch (Exception x) {
      throw new IllegalArgumentException(x.getMessage(), x);
    }
    for (Element sign : childEls(root)) {
      String tag = sign.getTagName();
      if (tag.equals("hns_sign") || tag.equals("hamgestural_sign")) {
        int nparts = 0;
        for (Element part : childEls(sign)) {
          String ptag = part.getTagName();
          if (ptag.equals("hamnosys_manual") || ptag.equals("sign_manual")) {
            nparts += childEls(part).length;
          }
        }
        anim.getSignsArray().addFrames(FRAMES_PER_PART * Math.max(1, nparts));
      }
    }
    anim.getSignsArray().setFinal();
  }

  public SiGMLAnimation getAnimation() {
    return anim;
  }

  private static Element[] childEls(Element el) {
    NodeList nl = el.getChildNodes();
    int n = 0;
    Element[] els = new Element[nl.getLength()];
    for (int i = 0; i != nl.getLength(); i++) {
      Node nd = nl.item(i);
      if (nd.getNodeType() == Node.ELEMENT_NODE) {
        els[n++] = (Element) nd;
      }
    }
    return java.util.Arrays.copyOf(els, n);
  }
}
