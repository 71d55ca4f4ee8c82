package evretec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xml.XmlElementTextGen;

/**
 * Class containing static methods providing miscellaneous
 * XML-related utility functions.
 */
public class SWUtil
{
    /** Name of the DGS type-to-code map resource. */
    private static final String DGS_T2C_NAME = "dgs-t2c-map.txt";

    /**
     * Type to char code mapping for DGS sign items.
     * Built up the first time
     * {@link #getDGSTypeMap()} is called.
     */
    private static HashMap<Integer, int[]> dgsTypeMap;

    /**
     * With a given element type string,
     * return the string form of the start tag for an element of that type.
     * @param eltype The element type (without {@code <} or the {@code >}).
     * @return A string that would be an XML start tag for an element
     *         of the given type.
     */
    public static final String elStartTag(String eltype)
    {
        return "<" + eltype + ">";
    }

    /**
     * With a given element type string,
     * return the strong of the non-closed part of the start tag
     * for an element of that type.
     * @param eltype The element type.
     * @return A string composed of {@code <} plus the given element type.
     */
    public static final String elStartTagPart(String eltype)
    {
        return "<" + eltype;
    }

    /**
     * With a given element type string,
     * return the string form of the end tag for an element of that type.
     * @param eltype The element type (without {@code </}).
     * @return A string that would be an XML end tag for an element
     *         of the given type.
     */
    public static final String elEndTag(String eltype)
    {
        return "</" + eltype + ">";
    }

    /**
     * Predicate returns true for DOM Node objects that are
     * elements.
     * @param nd The given node.
     * @return True if the given node is an element node.
     */
    public static final boolean isEl(Node nd)
    {
        return nd.getNodeType() == Node.ELEMENT_NODE;
    }

    /**
     * For the given element, return its tag string.
     * @param elnd The element object.
     * @return The string tag field for the given element.
     */
    public static final String elType(Node elnd)
    {
        return ((Element)elnd).getTagName();
    }

    /**
     * Predicate tests if an element's type has a given prefix.
     * Handles a null pointer.
     * @param elnd The element.
     * @param tppfx A prefix to test for.
     * @return True if and only if the given element is not null
     *         and its name starts with the given prefix.
     */
    public static final boolean elHasTypePrefix(Node elnd, String tppfx)
    {
        // The node must be an Element when it is not null. Any other node type causes a
        // ClassCastException.
        return (elnd == null)?false:((Element)elnd).getTagName().startsWith(tppfx);
    }

    /**
     * The given must be known to be an element.
     * The predicate returns true iff the type of
     * the given element matches the given type.
     * @param elnd The element.
     * @param tp The type.
     * @return True if and only if the elements type equals
     *         the given type.  False also it the given node
     *         is null.
     */
    public static final boolean elHasType(Node elnd, String tp)
    {
        return (elnd == null)?false:((Element)elnd).getTagName().equals(tp);
    }

    /**
     * The given must be known to be an element.
     * The predicate returns true iff the type of
     * the given element matches the given type ignoring case.
     * @param elnd The element.
     * @param tp The type.
     * @return True if and only if the elements type equals (ignoring case)
     *         the given type.  False also it the given node
     *         is null.
     */
    public static final boolean elHasTypeIC(Node elnd, String tp)
    {
        return (elnd == null)?false:((Element)elnd).getTagName().equalsIgnoreCase(tp);
    }

    /**
     * Predicate to test if a Node is an element of a specified type.
     * @param nd The node.
     * @param tp The type to test nd for.
     * @return True iff nd is an element and has the given type.
     */
    public static final boolean isElOfType(Node nd, String tp)
    {
        return isEl(nd) && elHasType(nd, tp);
    }

    /**
     * Predicate to test if a Node is an element of a specified type,
     * but ignoring case of the type.
     * @param nd The node.
     * @param tp The type to test nd for.
     * @return True iff nd is an element and has the given type,
     *         but ignoring case.
     */
    public static final boolean isElOfTypeIC(Node nd, String tp)
    {
        return isEl(nd) && elHasTypeIC(nd, tp);
    }

    /**
     * Returns true if and only if the given attribute has value "true".
     * @param el The element.
     * @param aname The attribute.
     */
    public static final boolean hasTrueAttr(Element el, String aname)
    {
        // An absent attribute gives an empty string in DOM, so it counts as not true. The
        // comparison is case-sensitive, so "TRUE" is false.
        return el.getAttribute(aname).equals("true");
    }

    /**
     * Check the element type of an element.
     * Throw an exception if it isn't the expected value.
     * Calling this from code provides simple safety protection.
     * @param el The element.
     * @param eltp The expected element type.
     * @throws IOException if the actual tag of the element does not
     *                     equal {@code eltp}.
     */
    public static void checkElType(Element el, String eltp) throws IOException
    {
        String EL_TAG = el.getTagName();
        if (! EL_TAG.equals(eltp))
	{
            throw new IOException("Element type " + EL_TAG + ", but expected " + eltp + ".");
	}
    }

    /**
     * Check value of an attribute.
     * Calling this from code provides simple safety protection.
     * Default value if not specified is the empty string.
     * @param el The element.
     * @param aname The attribute name.
     * @param val The expected attribute value.
     * @throws IOException if the actual value of the named
     *                     value of the named attribute does
     *                     not match {@code val}.
     */
    public static void checkAttr(Element el, String aname, String val) throws IOException
    {
        String AVAL = el.getAttribute(aname);
        // An absent attribute reads as the empty string, so it passes only when val is "".
        if (! AVAL.equals(val))
	{
            throw new IOException("For attribute " + aname + ": expected \"" + val + "\" " +
                                        "but got \"" + AVAL + "\".");
	}
    }

    /**
     * Make a new empty XML document.
     * @return The new empty document, or null if there is any problem.
     */
    public static Document makeNewXMLDoc()
    {
        Document doc = null;
        try
        {
            DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
            // If no builder can be configured, the exception is printed and null is returned.
            doc = dbfac.newDocumentBuilder().newDocument();
        }
        catch (ParserConfigurationException pcx)
        {
            System.err.println(pcx);
        }
        return doc;
    }

    /**
     * Get the root element of an XML doc.
     * The argument must be a file path relative to the root package.
     * @param path The path of the document to read.
     * @return The root element;
     *         or, if there is some error/exception, return null.
     */
    public static Element getFromRootXMLDocElementOrNull(String path)
    {
	Element el = null;
	try
	{
	    el = getFromRootXMLDocElement(path);
	}
	catch (ParserConfigurationException pcx)
	{
	    System.err.println(pcx);
	}
	catch (SAXException sxx)
	{
	    System.err.println(sxx);
	}
	catch (IOException iox)
	{
	    System.err.println(iox);
	}
	return el;
    }

    /**
     * Get the root element of an XML doc from a file relative to the root package.
     * @param path The path of the document to read.
     * @return The root element.
     */
    public static Element getFromRootXMLDocElement(String path)
        throws ParserConfigurationException, SAXException, IOException
    {
	final InputStream DOC_INS = getFromRootResourceStream(path);
	// A missing resource gives a null stream. How the parser reacts to a null stream is not shown
	// in this code.
	return getXMLDocElement(DOC_INS);
    }

    /**
     * Get the root element of an XML doc represented as a string.
     * @param xmldoctxt The string text of the XML doc.
     * @return The root element,
     *         or, if there is some error/exception, return null.
     */
    public static Element getXMLDocElementOrNull(String xmldoctxt)
    {
	Element el = null;
	try	{ el = getXMLDocElement(xmldoctxt); }
	catch (ParserConfigurationException pcx) { System.err.println(pcx); }
	catch (SAXException sxx) { System.err.println(sxx); }
	catch (IOException iox) { System.err.println(iox); }
	return el;
    }

    /**
     * Get the root element of an XML doc represented as a string.
     * @param xmldoctxt The string text of the XML doc.
     * @return The root element.
     */
    public static Element getXMLDocElement(String xmldoctxt)
        throws ParserConfigurationException, SAXException, IOException
    {
	final StringReader XML_RDR = new StringReader(xmldoctxt);
	final InputSource XML_SRC = new InputSource(XML_RDR);
	// Parsing goes through the InputSource overload, so the same entity and DTD settings apply to
	// string input.
	return getXMLDocElement(XML_SRC);
    }

    /**
     * Get the root element of an XML doc read from a given InputStream.
     * @param ins The given InputStream.
     * @return The root element.
     */
    public static Element getXMLDocElementOrNull(InputStream ins)
    {
	Element el = null;
	try
	{
	    el = getXMLDocElement(ins);
	}
	catch (ParserConfigurationException pcx)
	{
	    System.err.println(pcx);
	}
	catch (SAXException sxx)
	{
	    System.err.println(sxx);
	}
	catch (IOException iox)
	{
	    System.err.println(iox);
	}
	return el;
    }

    /**
     * Get the root element of an XML doc read from a given InputStream.
     * @param ins The given InputStream.
     * @return The root element.
     */
    public static Element getXMLDocElement(InputStream ins)
        throws ParserConfigurationException, SAXException, IOException
    {
	final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// Do not resolve external entities or DTDs.
	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	final DocumentBuilder dbldr = dbf.newDocumentBuilder();
	final Document doc = dbldr.parse(ins);
	return doc.getDocumentElement();
    }

    /**
     * Get the root element of an XML doc read from a given InputSource.
     * @param src The given InputSource.
     * @return The root element.
     */
    public static Element getXMLDocElement(InputSource src)
        throws ParserConfigurationException, SAXException, IOException
    {
	final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	// Do not resolve external entities or DTDs.
	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	final DocumentBuilder dbldr = dbf.newDocumentBuilder();
	final Document doc = dbldr.parse(src);
	return doc.getDocumentElement();
    }

    /**
     * Return an ArrayList of child elements that have the given type.
     * @param el The element.
     * @param chtype The type of child element we are looking for.
     * @return An ArrayList containing the child elements of the given
     *         element that have the given type, in the order in which
     *         they occur.
     */
    public static ArrayList<Element> getChildEls(Element el, String chtype)
    {
        final ArrayList<Element> chels = new ArrayList<Element>();
        // Only direct children are checked, in document order. Text and comment nodes are skipped.
        for (Node chnode = el.getFirstChild(); chnode != null; chnode = chnode.getNextSibling())
        {
            if (isElOfType(chnode, chtype))
                chels.add((Element)chnode);
        }
        return chels;
    }

    /**
     * Same as previous, but for two possible types.
     * @param el The element.
     * @param chtypea The first type possibility.
     * @param chtypeb The second type possibility.
     * @return An ArrayList containing the child elements of the given
     *         element that have one of the two given types,
     *         in the order in which they occur.
     */
    public static ArrayList<Element> getChildEls(Element el, String chtypea, String chtypeb)
    {
        final ArrayList<Element> chels = new ArrayList<Element>();
        for (Node chnode = el.getFirstChild(); chnode != null; chnode = chnode.getNextSibling())
        {
            if (isElOfType(chnode, chtypea) || isElOfType(chnode, chtypeb))
                chels.add((Element)chnode);
        }
        return chels;
    }

    /**
     * Return an ArrayList containing of all child elements.
     * @param el The element.
     * @return An ArrayList containing the child elements of the given
     *         element, in the order in which they occur.
     */
    public static ArrayList<Element> getAllChildEls(Element el)
    {
        final ArrayList<Element> chels = new ArrayList<Element>();
        for (Node chnode = el.getFirstChild(); chnode != null; chnode = chnode.getNextSibling())
        {
            if (isEl(chnode))
                chels.add((Element)chnode);
        }
        return chels;
    }

    /**
     * Get the deepest first descendant element of a given type.
     * @param el The given element.
     * @param deltype The given descendant type.
     * @return The deepest descendant of given type, or null if
     *         there is none.
     */
    public static Element getDeepestFirstDescendantEl(Element el, String deltype)
    {
        Element fdel = getFirstChildEl(el, deltype);
        // Each step descends only through the first matching child, stopping at the first level
        // with no match. For a>b>b>c>b, calling with "b" returns the second b.
        for (Element del = (fdel == null) ? null : getFirstChildEl(fdel, deltype); del != null; del = getFirstChildEl(fdel, deltype))
            fdel = del;
        return fdel;
    }

    /**
     * Get the first child element of a specified type.
     * @param el The given element.
     * @param cheltype The type.
     * @return The first child of the given type, or null if
     *         there is no child of the given type.
     */
    public static Element getFirstChildEl(Element el, String cheltype)
    {
        Element chel = null;
        Node chnode = el.getFirstChild();
        while (chnode != null && chel == null)
        {
            // The loop ends by setting chel rather than by a break. chnode does not advance after
            // a match, and the non-null chel ends the loop.
            if (isElOfType(chnode, cheltype))
                chel = (Element)chnode;
            else
                chnode = chnode.getNextSibling();
        }
        return chel;
    }

    /**
     * Get the first child element.
     * @param el The given element.
     * @return The first child as an Element, or null if
     *         there is no child.
     */
    public static Element getFirstChildEl(Element el)
    {
        Element chel = null;
        Node chnode = el.getFirstChild();
        while (chnode != null && chel == null)
        {
            if (isEl(chnode))
                chel = (Element)chnode;
            else
                chnode = chnode.getNextSibling();
        }
        return chel;
    }

    /**
     * Get the next sibling which is an element.
     * @param el The element.
     * @return The first sibling which is an element, in
     *         document order, or null if there is no such.
     */
    public static Element getNextSiblingEl(Element el)
    {
        Element sel = null;
        Node snode = el.getNextSibling();
        while (snode != null && sel == null)
        {
            if (isEl(snode))
                sel = (Element)snode;
            else
                snode = snode.getNextSibling();
        }
        return sel;
    }

    /**
     * Get an ArrayList containing all "unnested" elements of a
     * given type.
     * An "unnested" element is one without an ancestor of the
     * same type.
     * @param el The given root element.
     * @param gettype The given element type.
     * @return Am ArrayList containing all "unnested" elements of
     *         the given type.
     */
    public static ArrayList<Element> getAllUnnestedEls(final Element el, final String gettype)
    {
        final ArrayList<Element> G_T_ELS = new ArrayList<Element>();
        final ElVisitor G_T_VISITOR = new ElVisitor()
        {
            // Matches are added in document order. A matching element's descendants are never
            // visited, so nested matches are left out.
            public void visitElPre(Element el) { G_T_ELS.add(el); }
            public void visitElPost(Element el) { }
        };
        visitAllUnnestedEls(el, gettype, G_T_VISITOR);
        return G_T_ELS;
    }

    /**
     * Get a required string attribute.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute.
     * @throws IOException if there is no attribute of the given name.
     */
    public static String stringAttrib(String name, Element el) throws IOException
    {
        String ss = optStringAttrib(name, el);
        if (ss == null)
            throw new IOException("Missing/malformed string attribute: " + name);
        return ss;
    }

    /**
     * Get a required integer attribute.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute.
     * @throws IOException if there is no attribute of the given name,
     *                     or if it does not parse as an integer.
     */
    public static int intAttrib(String name, Element el) throws IOException
    {
        Integer ii = optIntAttrib(name, el);
        // Auto-unboxing is safe here, because null has already been ruled out.
        if (ii == null)
            throw new IOException("Missing/malformed int attribute: " + name);
        return ii;
    }

    /**
     * Get a required double attribute.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute.
     * @throws IOException if there is no attribute of the given name,
     *                     or if it does not parse as a double.
     */
    public static double doubleAttrib(String name, Element el) throws IOException
    {
        Double dd = optDoubleAttrib(name, el);
        if (dd == null)
            throw new IOException("Missing/malformed double attribute: " + name);
        return dd;
    }

    /**
     * Get an optional string attribute.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute,
     *         or null if there is no attribute of the given name.
     */
    public static String optStringAttrib(String name, Element el)
    {
        String ss = null;
        Attr sattr = el.getAttributeNode(name);
        if (sattr != null)
        {
            ss = sattr.getValue();
        }
        return ss;
    }

    /**
     * Get an optional int attribute.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute,
     *         or null if there is no attribute of the given name
     *         or the value dosen't parse as an integer.
     */
    public static Integer optIntAttrib(String name, Element el)
    {
        Integer ii = null;
        Attr iattr = el.getAttributeNode(name);
        if (iattr != null)
        {
            // A value that does not parse, including one with surrounding spaces, gives null, the
            // same result as an absent attribute.
            try { ii = Integer.parseInt(iattr.getValue()); }
            catch (NumberFormatException nfx) { }
        }
        return ii;
    }

    /**
     * Get an optional double attribute.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute,
     *         or null if there is no attribute of the given name
     *         or the value doesn't parse as an double.
     */
    public static Double optDoubleAttrib(String name, Element el)
    {
        Double dd = null;
        Attr dattr = el.getAttributeNode(name);
        if (dattr != null)
        {
            try { dd = Double.parseDouble(dattr.getValue()); }
            catch (NumberFormatException nfx) { }
        }
        return dd;
    }

    /**
     * Same as {@link #stringAttrib} except ignores case
     * in the element's attribute names.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute.
     * @throws IOException if there is no attribute of the given name.
     */
    public static String stringAttribLC(String name, Element el) throws IOException
    {
        return stringAttrib(attrNameIC(name, el), el);
    }

    /**
     * Same as {@link #intAttrib} except ignores case
     * in the element's attribute names.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute.
     * @throws IOException if there is no attribute of the given name,
     *                     or if it does not parse as an integer.
     */
    public static int intAttribLC(String name, Element el) throws IOException
    {
        return intAttrib(attrNameIC(name, el), el);
    }

    /**
     * Same as {@link #doubleAttrib} except ignores case
     * in the element's attribute names.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute.
     * @throws IOException if there is no attribute of the given name,
     *                     or if it does not parse as a double.
     */
    public static Double doubleAttribLC(String name, Element el) throws IOException
    {
        return doubleAttrib(attrNameIC(name, el), el);
    }

    /**
     * Same as {@link #optStringAttrib} except ignores case
     * in the element's attribute names.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute,
     *         or null if there is no attribute of the given name.
     */
    public static String optStringAttribLC(String name, Element el)
    {
        return optStringAttrib(attrNameIC(name, el), el);
    }

    /**
     * Same as {@link #optIntAttrib} except ignores case
     * in the element's attribute names.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute,
     *         or null if there is no attribute of the given name
     *         or the value dosen't parse as an integer.
     */
    public static Integer optIntAttribLC(String name, Element el)
    {
        return optIntAttrib(attrNameIC(name, el), el);
    }

    /**
     * Same as {@link #optDoubleAttrib} except ignores case
     * in the element's attribute names.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The value of the given attribute,
     *         or null if there is no attribute of the given name
     *         or the value doesn't parse as an double.
     */
    public static Double optDoubleAttribLC(String name, Element el)
    {
        return optDoubleAttrib(attrNameIC(name, el), el);
    }

    /**
     * The element's own name for the given attribute name, ignoring case.
     * @param name The attribute name.
     * @param el The element on which to seek the attribute.
     * @return The name of the element's attribute that equals the given name
     *         ignoring case, or the given name if there is none.
     */
    private static String attrNameIC(String name, Element el)
    {
        final NamedNodeMap ATTRS = el.getAttributes();
        for (int i = 0; i != ATTRS.getLength(); ++i)
        {
            final String ANAME = ATTRS.item(i).getNodeName();
            if (ANAME.equalsIgnoreCase(name))
                return ANAME;
        }
        return name;
    }

    /**
     * Get the XML text representation of the given element
     * and all its children.
     * @param el The given element.
     * @return The XML text representation of the given element
     *         and all its children, or null if there there is
     *         a problem.
     */
    public static String xmlText(Element el)
    {
        String xmltxt = null;
        try
        {
            // The value false is passed straight to XmlElementTextGen. Its meaning is defined
            // there.
            final XmlElementTextGen tgen = new XmlElementTextGen(false);
            xmltxt = tgen.getText(el);
        }
        catch (TransformerConfigurationException tcx)
        {
            System.out.println("SWUtil.xmlText(): " + tcx);
        }
        catch (TransformerException tx)
        {
            System.out.println("SWUtil.xmlText(): " + tx);
        }
        return xmltxt;
    }

    /**
     * Same as {@link #visitAllEls} except it looks only for "unnested" elements--
     * that is, if it finds an element of the specified type, it does not look
     * among its descendants for any.
     * @param el The root element to apply this to.
     * @param vtype The type of element to seek
     *              and for each such element found, visit.
     * @param visitor The visitor to invoke.
     */
    public static void visitAllUnnestedEls(Element el, String vtype, ElVisitor visitor)
    {
        // A matching element is visited whole, with pre and then post, and its subtree is not
        // searched further.
        if (elHasType(el, vtype))
        {
            visitor.visitElPre(el);
            visitor.visitElPost(el);
        }
        else
        {
            for (Element chel : getAllChildEls(el))
            {
                visitAllUnnestedEls(chel, vtype, visitor);
            }
        }
    }

    /**
     * Visit and act upon all elements in the
     * tree rooted at a particular element.
     * @param el The root element to apply this to.
     * @param vtype Passed on unchanged in the recursion.
     * @param visitor The visitor to invoke.
     */
    public static void visitAllEls(Element el, String vtype, ElVisitor visitor)
    {
        // Every element is visited pre-order and then post-order. vtype is not used for filtering.
        visitor.visitElPre(el);
        for (Element chel : getAllChildEls(el))
        {
            visitAllEls(chel, vtype, visitor);
        }
        visitor.visitElPost(el);
    }

    public interface ElVisitor
    {
        /**
         * Visit the element prior to visiting its children.
         * @param el The element.
         */
        void visitElPre(Element el);

        /**
         * Visit the element after to visiting its children.
         * @param el The element.
         */
        void visitElPost(Element el);
    }

    /**
     * The method returns a HashMap object representing the
     * map from DGS type IDs to arrays of sign codes.
     * This is used to convert K Server return value data.
     * The map object is read the first time the method is called
     * (and "remembered" as a static field).
     * @return The mapping from DGS type IDs to sign code arrays.
     */
    public static HashMap<Integer, int[]> getDGSTypeMap()
    {
        // There is no synchronization. Concurrent first calls may each read the resource, and the
        // last write wins.
        if (dgsTypeMap == null)
        {
            try
            {
                dgsTypeMap = readDGSTypeMap();
            }
            catch (IOException iox)
            {
                System.out.println("####  SWutil.getDGSTypeMap(): " + iox);
                // After a failure an empty map is cached, so the resource is not read again and
                // every lookup returns null.
                dgsTypeMap = new HashMap<Integer, int[]>();
            }
        }
        return dgsTypeMap;
    }

    /**
     * Read the map from DGS type ids to sign codes from the data resource.
     * Each line has the form "type: code code ...".
     * @return The map object.
     */
    private static HashMap<Integer, int[]> readDGSTypeMap() throws IOException
    {
        // The initial capacity only affects sizing. The number of entries comes from the resource.
        final HashMap<Integer, int[]> dgsmap = new HashMap<Integer, int[]>(1050);
        try (BufferedReader mrdr = getDataResourceReader(DGS_T2C_NAME))
        {
            String ln = mrdr.readLine();
            while (ln != null)
            {
                String[] tcc = ln.split(":");
                // A line without ':' or with a non-numeric type throws an unchecked exception.
                // IOException does not catch it, so it escapes getDGSTypeMap() and the map stays
                // unset; the reader is closed all the same.
                int t = Integer.parseInt(tcc[0].trim());
                // Codes are separated by one or more spaces. For "12: 3 7" the result is
                // 12 -> {3, 7}. Tabs are not accepted as separators.
                String[] ccs = tcc[1].trim().split(" +");
                int NC = ccs.length;
                int[] cc = new int[NC];
                for (int i = 0; i != NC; ++i)
                {
                    cc[i] = Integer.parseInt(ccs[i]);
                }
                // A duplicate type replaces the earlier line's codes.
                dgsmap.put(t, cc);
                ln = mrdr.readLine();
            }
        }
        return dgsmap;
    }

    /**
     * Read the lines of a given resource from the data folder.
     * @param rname The resource name.
     */
    public static String[] readDataResourceLines(String rname) throws IOException
    {
        try (BufferedReader rrdr = getDataResourceReader(rname))
        {
            return readLines(rrdr);
        }
    }

    /**
     * Get a reader for a resource that should pertain to a path
     * from the project root.
     * @param path The path from the project root.
     * @return A BufferedReader.
     */
    public static BufferedReader getFromRootResourceReader(String path)
    {
	final InputStream rins = getFromRootResourceStream(path);
        // The reader uses the platform default charset.
        return new BufferedReader(new InputStreamReader(rins));
    }

    /**
     * Get a reader for a resource in our "data" folder.
     * @param rname The resource name.
     * @return A BufferedReader.
     */
    public static BufferedReader getDataResourceReader(String rname)
    {
	final InputStream rins = getLocalResourceStream("data/" + rname);
        return new BufferedReader(new InputStreamReader(rins));
    }

    /**
     * Get an InputStream for the given resource,
     * found at the package of this class.
     * @param relpath The path relative to the package
     *                of this class.
     * @return the InputStream object.
     */
    public static InputStream getLocalResourceStream(final String relpath)
    {
	return getLocalResourceStream(relpath, SWUtil.class);
    }

    /**
     * Get an InputStream for the given resource,
     * found at the package of the given class.
     * @param path The path relative to the package
     *             of the given class.
     * @param cls The given class.
     * @return the InputStream object.
     */
    public static InputStream getLocalResourceStream(final String path, final Class<?> cls)
    {
        // The path is resolved relative to the class's package unless it starts with '/'. The
        // result is null when the resource is missing.
        return cls.getResourceAsStream(path);
    }

    /**
     * Get a stream for a resource that should pertain to a path
     * from the project root.
     * @param path The path from the project root.
     * @return The corresponding InputStream.
     */
    public static InputStream getFromRootResourceStream(final String path)
    {
        // SWUtil's package is one level below the root,
        // hence "../" leads from it to the root.
	final String RELPATH = "../" + path;
	return getLocalResourceStream(RELPATH);
    }

    /**
     * Read all the lines of a given reader into a String array.
     * @param rdr The given reader.
     * @return The String array of lines.
     */
    public static String[] readLines(BufferedReader rdr) throws IOException
    {
        final ArrayList<String> lnsal = new ArrayList<String>();
        String ln = rdr.readLine();
        while (ln != null)
        {
            lnsal.add(ln);
            ln = rdr.readLine();        
        }
        String[] lns = new String[lnsal.size()];
        lnsal.toArray(lns);
        return lns;
    }

    /**
     * Join an array of line strings to make a single string
     * with embedded newline characters ({@code \n})
     * following each line of the input.
     * @param lns The array of lines.
     * @return The single joined string.
     */
    public static String joinLines(String[] lns)
    {
        // The value 20 is only an initial capacity estimate per line.
        final StringBuilder buf = new StringBuilder(lns.length*20);
        for (String ln : lns)
        {
            buf.append(ln);
            buf.append('\n');
        }
        return buf.toString();        
    }

    /**
     * Abstract class facilitating scans of XML-DOM trees.
     */
    public static abstract class DOMScanner
    {
        private final ElVisitor EL_VISITOR;
        private final Element ROOT_EL;
        private final String[] LEAF_EL_TYPES;

        /**
         * Constructor for this class.
         * @param rootel The root element of the tree to be scanned.
         */
        public DOMScanner(final Element rootel) { this(rootel, null); }

        /**
         * Another constructor for this class.
         * @param rootel The root element of the tree to be scanned.
         * @param lfeltps Array of leaf element types
         *                (for elements treated as leaves of the tree).
         *                The scanner does not descend into the children
         *                of elements of these types.
         */
        public DOMScanner(final Element rootel, final String[] lfeltps)
        {
            ROOT_EL = rootel;
            LEAF_EL_TYPES = lfeltps;
            // The constructor calls an abstract method, so a subclass's makeElVisitor() runs
            // before that subclass's own fields are initialized.
            EL_VISITOR = makeElVisitor();
        }

        /**
         * Cause this scanner to do its scan.
         * The method first calls the {@link #initScanData()} method,
         * and then calls (visits) the root element
         * (which in turn calls its children if they are not leaves).
         */
        public void performScan()
        {
            // Scan data is reset before every scan, so the same scanner can run performScan() more
            // than once.
            initScanData();
            scanTree(ROOT_EL);
        }

        /**
         * Method to get the visitor that this class uses
         * to visit DOM Element objects.
         * @return The visitor object.
         */
        protected final ElVisitor getElVisitor() { return EL_VISITOR; }

        /** Initialize any data fields for this scan. */
        protected abstract void initScanData();

        /**
         * Initialize and return the visitor object
         * used to visit DOM elements.
         * @return The visitor object.
         */
        protected abstract ElVisitor makeElVisitor();

        /**
         * Predicate tests whether the given element type string
         * is a leaf element type--that is, should not be checked
         * for children.
         * @param EL_TP The element tag string.
         * @return True if the given element is considered a leaf
         *         element.
         */
        protected boolean isLeafEl(String EL_TP)
        {
            boolean isleaf = false;
            if (LEAF_EL_TYPES != null)
            {
                final int N = LEAF_EL_TYPES.length;
                int i = 0;
                int ii = N;
                while (i != ii)
                {
                    // The loop stops at the first match by setting the bound to i. After the loop,
                    // i equals N only when there was no match.
                    if (EL_TP.equalsIgnoreCase(LEAF_EL_TYPES[i]))
                        ii = i;
                    else
                        ++i;
                }
                isleaf = (i != N);
            }
            return isleaf;
        }

        /**
         * The workhorse method that recursively scans the
         * first child and its descendants and so on than then
         * scans the second child and so on.
         * @param el The element currently being visited.
         */
        private final void scanTree(Element el)
        {
            // A leaf element is still visited, pre and then post. Only its children are skipped.
            EL_VISITOR.visitElPre(el);
            final String EL_TP = SWUtil.elType(el);
            if (! isLeafEl(EL_TP))
            {
                final ArrayList<Element> chels = SWUtil.getAllChildEls(el);
                for (Element chel : chels)
                    scanTree(chel);
            }
            EL_VISITOR.visitElPost(el);
        }
    }
}
