/*
 * Builds a signing Score from an annotation DOM tree, with processDOM dispatching on the root
 * element's name. A segment becomes a sequence: its element children, signs or structures, are
 * appended one after another with a fixed gap. Enum and alt structures lay out their items the
 * same way, each item ending with a head-position event, and a sign becomes a one-event score
 * starting at 0. Every sub-score starts at 0 and is shifted into place by Score.joinAppend.
 * Element and attribute names are compared without regard to case, and a failed Cst.ASSERT ends
 * the whole program.
 */
package telterex.wp4;

import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import evretec.SWUtil;

/** Main functionality of work package 4: create a signing score from the
 * semantic annotation of a segment
 */
public abstract class WP4 {

    public static Score processDOM(Node inroot_node)
            throws ParserConfigurationException {
        Element inroot_elt = ckElement(inroot_node);
        String inroot_name = inroot_elt.getNodeName();
        Score res = null;
        if (Cst.strEq(inroot_name, Cst.XMLin_segment)) {
            res = mkSequenceScore(inroot_elt.getChildNodes());
        } else if (Cst.strEq(inroot_name, Cst.XMLin_sign)) {
            res = mkSignScore(inroot_elt);
        } else if (Cst.strEq(inroot_name, Cst.XMLin_structure)) {
            res = mkStructureScore(inroot_elt);
        } else if (Cst.strEq(inroot_name, Cst.XMLin_root)
                || Cst.strEq(inroot_name, Cst.XMLin_root_x)) {
            // getElementsByTagName finds segments at any depth, in document order. The first
            // segment is placed at 0, because joinAppend on an empty score starts there, and each
            // later one starts 20 after the previous end.
            NodeList segments = inroot_elt.getElementsByTagName(Cst.XMLin_segment);
            res = new Score();
            for (int i = 0; i < segments.getLength(); i++) {
                Score sgs = mkSequenceScore(segments.item(i).getChildNodes());
                res.joinAppend(sgs, Cst.time_nextSegment);
            }
        } else {
            throw new IllegalArgumentException(
                    "Unrecognised root node type " + inroot_name);
        }
        return res;
    }

//
//intermediate level: create a score for some EvreTecML element
//

    public static Score mkSignScore(Node sign_node) {
        Element sign_elt = ckElement(sign_node, Cst.XMLin_sign);
        String natLead = getAttrValue(sign_elt, Cst.XMLin_sign_attrLeadTime);
        String natDur = getAttrValue(sign_elt, Cst.XMLin_sign_attrDuration);
        // The event lasts the natural duration plus the lead time when one is given: duration 12
        // with lead 3 gives 15.
        double duration = Double.parseDouble(natDur);
        if (natLead.length() != 0)
            duration += Double.parseDouble(natLead);
        String lexkind = getAttrValue(sign_elt, Cst.XMLin_sign_attrKind);
        Score res = new Score();
        if (Cst.strEq(lexkind, Cst.XMLin_signKind_lexical)) {
            String lexID = getAttrValue(sign_elt, Cst.XMLin_sign_attrLexID);
            // Only the value true, in any letter case, selects the modified path.
            if (Cst.strEq(getAttrValue(sign_elt, Cst.XMLin_sign_attrModified), "true")) {
                // modified lexentries provide sigml as child element
                Element modch =
                        getChildByName(sign_elt, "modified_sigml");
                // Both lookups take the first matching descendant, so hns_sign is searched only
                // inside the modified_sigml element.
                res.addEvent(Event.mkSiGML(
                        0, duration,
                        getChildByName(modch, "hns_sign"),
                        lexID));
            } else {
                Event lexevt = Event.mkLexEntry(0, duration, lexID);
                res.addEvent(lexevt);
            }
        } else if (Cst.strEq(lexkind, Cst.XMLin_signKind_SiGML)) {
            res.addEvent(Event.mkSiGML(0, duration,
                    getChildByName(sign_elt, "hns_sign"),
                    null));
        } else if (Cst.strEq(lexkind, Cst.XMLin_signKind_CAS)) {
            //TODO
            throw new IllegalArgumentException(
                    "Implementation missing of CAS kind");
        } else {
            throw new IllegalArgumentException(
                    "Unrecognised lexical sign kind " + lexkind);
        }
        return res;
    }

    /** Structure to be layed out.  Analyse name and trigger processing
     * for interesting ones; null for unrecognised structures.
     */
    public static Score mkStructureScore(Node struct_node) {
        Element struct_elt = ckElement(struct_node, Cst.XMLin_structure);
        String struct_name = getAttrValue(struct_elt, Cst.XMLin_structure_attrName);
        // Only the structure's own arguments: those of a nested structure are its items' content.
        ArrayList<Element> struct_args =
                SWUtil.getChildEls(struct_elt, Cst.XMLin_structArg);
        if (Cst.strEq(struct_name, Cst.XMLin_structName_enumList)) {
            return mkEnumListScore(struct_args);
        } else if (Cst.strEq(struct_name, Cst.XMLin_structName_altList)) {
            return mkAltListScore(struct_args);
        } else {
            System.err.println("Unrecognised structure name: " + struct_name);
            return null;
        }
    }


//
// *large* internal functions
//

    private static Score mkSequenceScore(NodeList seq_nodes) {
        Score res = new Score();
        for (int i = 0; i < seq_nodes.getLength(); i++) {
            Node node_i = seq_nodes.item(i);
            // Text and comment nodes between items, such as whitespace, are skipped. Example: two
            // signs lasting 15 and 8 give events over 0..15 and 25..33, because of the gap of 10.
            if (SWUtil.isEl(node_i)) {
                // append after a fixed amount of time
                res.joinAppend(mkSeqItemScore(node_i),
                        Cst.time_nextInSequence);
            }
        }
        return res;
    }

    /** Create score for a sequence item */
    private static Score mkSeqItemScore(Node node) {
        Element elt = ckElement(node);
        String node_name = elt.getNodeName();
        Score res = null;
        if (Cst.strEq(node_name, Cst.XMLin_sign)) {
            res = mkSignScore(elt);
        } else if (Cst.strEq(node_name, Cst.XMLin_structure)) {
            res = mkStructureScore(elt);
        } else {
            throw new IllegalArgumentException(
                    "Unrecognised sequence item "
                            + node_name);
        }
        return res;
    }

    /** Put enumeration items in sequence, each with a head movement
     * event near its end.
     */
    private static Score mkEnumListScore(ArrayList<Element> arg_nodes) {
        Score res = new Score();
        for (int i = 0; i < arg_nodes.size(); i++) {
            // Arguments not named item are skipped and add no time.
            Element ni = ckElement(arg_nodes.get(i), Cst.XMLin_structArg);
            if (Cst.strEq(getAttrValue(ni, Cst.XMLin_structArg_attrName),
                    Cst.XMLin_structEnum_item)) {
                Score s = mkSequenceScore(ni.getChildNodes());
                // The head event starts a fixed offset before the item's end and lasts
                // Cst.time_enumItemHdMvt (5), so it runs past the item. An item ending at 20 gets
                // a head event over 16.67..21.67, and the next item is then appended 5 after
                // 21.67.
                s.addEvent(Event.mkHeadEnumItem(
                        s.end() - 3.3333333333333335));
                res.joinAppend(s, Cst.time_nextEnumItem);
            }
        }
        return res;
    }

    private static Score mkAltListScore(ArrayList<Element> arg_nodes) {
        Score res = new Score();
        for (int i = 0; i < arg_nodes.size(); i++) {
            Element ni = ckElement(arg_nodes.get(i), Cst.XMLin_structArg);
            if (Cst.strEq(getAttrValue(ni, Cst.XMLin_structArg_attrName),
                    Cst.XMLin_structAlt_item)) {
                Score s = mkSequenceScore(ni.getChildNodes());
                // This uses the same layout as enumerations, but with the alt constants for the
                // head duration and the gap.
                s.addEvent(Event.mkHeadAltItem(
                        s.end() - 3.3333333333333335));
                res.joinAppend(s, Cst.time_nextAltItem);
            }
        }
        return res;
    }


//
//DOM functionality
//

    private static String getAttrValue(Element node, String attr) {
        // Returns the attribute's text, or an empty string when the attribute is absent.
        Node n = ckElement(node).getAttributes().getNamedItem(attr);
        return n == null ? "" : n.getNodeValue();
    }

    private static Element getChildByName(Element elt, String tag) {
        // Searches all descendants, not only direct children, and keeps the first in document
        // order.
        NodeList nl = elt.getElementsByTagName(tag);
        // A missing element ends the program through Cst.ASSERT instead of throwing an exception.
        Cst.ASSERT(nl.getLength() > 0,
                "cannot find contained element " + tag);
        return ckElement(nl.item(0));
    }

    private static Element ckElement(Node n) {
        // For any other node type the assertion exits, printing the node name, before the cast
        // could throw ClassCastException.
        Cst.ASSERT(n.getNodeType() == Node.ELEMENT_NODE,
                "Not an element: " + n.getNodeName());
        return (Element) n;
    }

    /** Coerce to element and test for name */
    private static Element ckElement(Node n, String expected) {
        Element elt = ckElement(n);
        String got = elt.getNodeName();
        // The comparison ignores case, so an element named SIGN passes a check for sign.
        Cst.ASSERT(Cst.strEq(expected, got),
                "Expected element " + expected + "; got " + got);
        return elt;
    }

}
