// Stand-in for the HamNoSys / gestural SiGML conversion library, after the symbol table of
// utilhc.HNSUtils: HamNoSys symbols of one kind set one attribute of a gestural element.
package sigmlinlib;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import hnscnvt.HNSSign;
import hnsgen.GToHNSSignSiGML.GToHNSException;
import utilhc.HNSUtils;

public class SiGMLInLib {

  private static final String SIDE = "side";
  private static final String SECOND = "second_";
  private static final String[] HAND_CONFIG_ATTRS = {"handshape", "thumbpos", "mainbend",
      "extfidir", "palmor"};

  /**
   * Returns {the input, the SiGML with every hns_sign converted to a hamgestural_sign, the error
   * count, the error messages}.
   */
  public String[] sigmlSignsToGestural(String sigml) {
    ArrayList<String> errs = new ArrayList<String>();
    StringBuilder out = new StringBuilder();
    try {
      Element root = parse(sigml);
      Element groot = root.getOwnerDocument().createElement(root.getTagName());
      for (Element sign : childEls(root)) {
        groot.appendChild(sign.getTagName().equals("hns_sign") ? toGestural(sign, errs) : sign);
      }
      write(out, groot, "");
    } catch (Exception x) {
      errs.add(x.getMessage());
    }
    return new String[] {sigml, out.toString(), "" + errs.size(), String.join("  ", errs)};
  }

  public HNSSign[] gesturalSiGMLToHNS(String sigml) throws GToHNSException {
    ArrayList<HNSSign> hsigns = new ArrayList<HNSSign>();
    Element root;
    try {
      root = parse(sigml);
    } catch (Exception x) {
      throw new GToHNSException(x.getMessage());
    }
    for (Element gsign : childEls(root)) {
      if (gsign.getTagName().equals("hamgestural_sign")) {
        StringBuilder man = new StringBuilder();
        for (Element part : childEls(gsign)) {
          if (part.getTagName().equals("sign_manual")) {
            toHNS8(part, man);
          }
        }
        hsigns.add(new HNSSign(man.toString(), gsign.getAttribute("gloss")));
      }
    }
    return hsigns.toArray(new HNSSign[hsigns.size()]);
  }

  private static Element toGestural(Element hsign, ArrayList<String> errs) {
    Document doc = hsign.getOwnerDocument();
    Element gsign = doc.createElement("hamgestural_sign");
    gsign.setAttribute("gloss", hsign.getAttribute("gloss"));
    for (Element part : childEls(hsign)) {
      if (part.getTagName().equals("hamnosys_nonmanual")) {
        gsign.appendChild(doc.createElement("sign_nonmanual"));
      } else if (part.getTagName().equals("hamnosys_manual")) {
        gsign.appendChild(toSignManual(part, errs));
      } else {
        errs.add("Unknown sign part: " + part.getTagName() + ".");
      }
    }
    return gsign;
  }

  /**
   * A symbol fills the current element when it is of the symbol's element type and lacks the
   * symbol's attribute, and otherwise starts a new element. A side after a location is left, one
   * before it right.
   */
  private static Element toSignManual(Element hman, ArrayList<String> errs) {
    Element sman = hman.getOwnerDocument().createElement("sign_manual");
    Element cur = null;
    String curAttr = null;
    boolean between = false;
    ArrayList<Element> syms = childEls(hman);
    for (int i = 0; i != syms.size(); i++) {
      String sym = syms.get(i).getTagName();
      String[] g = HNSUtils.gestural(sym);
      if (sym.equals(HNSUtils.BETWEEN) && cur != null && !between) {
        between = true;
      } else if (g == null || g[0].equals("sign_manual") && i != 0
          || between && !g[1].equals(curAttr)) {
        errs.add("Cannot convert HamNoSys symbol: " + sym + ".");
        between = false;
      } else if (g[0].equals("sign_manual")) {
        sman.setAttribute(g[1], g[2]);
      } else if (between) {
        between = false;
        String side = cur.getAttribute(SIDE).replaceAll("_.*", "_");
        cur.setAttribute(SECOND + g[1], g[1].equals(SIDE) ? side + g[2] : g[2]);
      } else {
        if (cur == null || !cur.getTagName().equals(g[0]) || cur.hasAttribute(g[1])) {
          cur = (Element) sman.appendChild(sman.getOwnerDocument().createElement(g[0]));
        }
        boolean left = cur.hasAttribute("location");
        cur.setAttribute(g[1], g[1].equals(SIDE) ? (left ? "left_" : "right_") + g[2] : g[2]);
        curAttr = g[1];
      }
    }
    if (between) {
      errs.add("hambetween at the end.");
    }
    return sman;
  }

  /**
   * Appends the 8-bit HamNoSys of a sign_manual, element by element in order.
   */
  private static void toHNS8(Element sman, StringBuilder man) throws GToHNSException {
    if (sman.getAttribute("both_hands").equals("true")) {
      man.append(hns8("both_hands", "true"));
    }
    for (Element el : childEls(sman)) {
      String tag = el.getTagName();
      if (tag.equals("handconfig")) {
        for (String attr : HAND_CONFIG_ATTRS) {
          appendAttr(el, attr, man);
        }
      } else if (tag.equals("location_bodyarm")) {
        boolean right = el.getAttribute(SIDE).startsWith("right_");
        if (right) {
          appendAttr(el, SIDE, man);
        }
        appendAttr(el, "location", man);
        if (!right) {
          appendAttr(el, SIDE, man);
        }
      } else if (tag.equals("directedmotion")) {
        appendAttr(el, "direction", man);
      } else if (tag.equals("circularmotion")) {
        appendAttr(el, "axis", man);
      } else {
        throw new GToHNSException("Cannot convert gestural element: " + tag + ".");
      }
    }
  }

  private static void appendAttr(Element el, String attr, StringBuilder man)
      throws GToHNSException {
    String[] vals = {el.getAttribute(attr), el.getAttribute(SECOND + attr)};
    for (int i = 0; i != 2 && vals[i].length() != 0; i++) {
      if (i == 1) {
        man.append(HNSUtils.hns8(HNSUtils.BETWEEN));
      }
      String val = attr.equals(SIDE) ? vals[i].replaceFirst("^(left|right)_", "") : vals[i];
      man.append(hns8(attr, val));
    }
  }

  private static char hns8(String attr, String val) throws GToHNSException {
    String sym = HNSUtils.symbolFor(attr, val);
    if (sym == null) {
      throw new GToHNSException("Cannot convert gestural " + attr + "=\"" + val + "\".");
    }
    return HNSUtils.hns8(sym);
  }

  private static Element parse(String xml) throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new InputSource(new StringReader(xml))).getDocumentElement();
  }

  private static ArrayList<Element> childEls(Element el) {
    ArrayList<Element> els = new ArrayList<Element>();
    for (Node nd = el.getFirstChild(); nd != null; nd = nd.getNextSibling()) {
      if (nd.getNodeType() == Node.ELEMENT_NODE) {
        els.add((Element) nd);
      }
    }
    return els;
  }

  /**
   * Writes the element indented, one element a line; an element with no children is written
   * empty, unless it is a sign.
   */
  private static void write(StringBuilder out, Element el, String indent) {
    out.append(indent).append('<').append(el.getTagName());
    NamedNodeMap attrs = el.getAttributes();
    for (int i = 0; i != attrs.getLength(); i++) {
      Attr a = (Attr) attrs.item(i);
      out.append(' ').append(a.getName()).append("=\"").append(HNSUtils.xmlEsc(a.getValue()))
          .append('"');
    }
    ArrayList<Element> chels = childEls(el);
    if (chels.isEmpty() && !el.getTagName().endsWith("_sign")) {
      out.append("/>\n");
    } else {
      out.append(">\n");
      for (Element chel : chels) {
        write(out, chel, indent + "  ");
      }
      out.append(indent).append("</").append(el.getTagName()).append(">\n");
    }
  }
}
