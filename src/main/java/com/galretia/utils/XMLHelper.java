package com.galretia.utils;

import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class Helper for the XML management
 */
public final class XMLHelper
{
    /**
     * Each value is how much the text grows when one character becomes its entity: "&amp;" is 5
     * characters for 1, so AMPL is 4. "&lt;" and "&gt;" each add 3, and "&apos;" and "&quot;" each
     * add 5.
     */
    private static final int AMPL  = 4;
    private static final int APOSL = 5;
    private static final int QUOTL = 5;
    private static final int LTL   = 3;
    private static final int GTL   = 3;

    /**
     * Holds only static helpers and is never instantiated.
     */
    private XMLHelper()
    {

    }

    /**
     * Writes a XML Document to the given Stream.
     * 
     * @param toWrite the document to write out
     * @param outStrR the target stream
     */
    public static void writeXMLDocument(final Document toWrite, 
                                        final OutputStream outStrR )
    {
        // A transformer made without a stylesheet copies the DOM unchanged to the stream. Both
        // exception types are logged to MessageStack under the same code and are not rethrown, so
        // callers cannot detect a failure from this method. The stream is neither flushed nor
        // closed here.
        Transformer trans;
        try
        {
            trans =
                    javax.xml.transform.TransformerFactory.newInstance()
                            .newTransformer();
            trans.transform(new DOMSource(toWrite), new StreamResult(outStrR));
        }
        catch (TransformerConfigurationException e)
        {
            MessageInfo m =
                    new MessageInfo(2,
                                    "ERR-DD-FIL001",
                                    "$err.CantOpenFile"); //$NON-NLS-1$
            m.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(m);
        }
        catch (TransformerException e)
        {
            MessageInfo m =
                    new MessageInfo(2,
                                    "ERR-DD-FIL001",
                                    "$err.CantOpenFile"); //$NON-NLS-1$
            m.addDetail(e.getMessage());
            MessageStack.getInstance().addMessage(m);
        }
    }

    /**
     * Get a vector of the elements from the audited node that have the
     * specified name
     * 
     * @param nodeToWorkOn the node to parse the children
     * @param name the name of the children
     * @return a vector of elements, can be an empty vector of none were found
     */
    public static Vector<Element> getChildElementsByName(final Element nodeToWorkOn, 
                                                         final String name )
    {
        Vector<Element> ret = new Vector<Element>();

        // Only direct children are searched, not deeper descendants, and results keep document
        // order. getNodeName includes any namespace prefix, so "p:item" matches only the name
        // "p:item". Text and comment nodes are skipped.
        NodeList worOnChilds = nodeToWorkOn.getChildNodes();
        Node tempNode;
        for (int i = 0; i < worOnChilds.getLength(); i++)
        {
            tempNode = worOnChilds.item(i);

            if (tempNode.getNodeType() == Node.ELEMENT_NODE
                    && tempNode.getNodeName().equals(name))
            {
                ret.add((Element) tempNode);
            }
        }
        return ret;
    }

    /**
     * Get the element from the audited node that has the specified name
     * 
     * @param nodeToWorkOn the node to parse the children
     * @param name the name of the children
     * @return return the element with the given name, or null if none was found
     */
    public static Element getFirstChildElementByName(final Element nodeToWorkOn, 
                                                     final String name )
    {
        // Uses the same matching rules as getChildElementsByName and stops at the first match in
        // document order.
        NodeList worOnChilds = nodeToWorkOn.getChildNodes();
        Node tempNode;
        for (int i = 0; i < worOnChilds.getLength(); i++)
        {
            tempNode = worOnChilds.item(i);
            if (tempNode.getNodeType() == Node.ELEMENT_NODE
                    && tempNode.getNodeName().equals(name))
            {
                return (Element) tempNode;
            }
        }

        return null;
    }

    /**
     * Get an attribute from the XML source and define his output type
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return return the corresponding OutputType
     */
    public static OutputType getOutputTypeAttribute(final Element workOnNode,
                                                     final String attrName )
    {
        // A missing attribute reaches TypeInformation as an empty string, because DOM getAttribute
        // returns "" rather than null.
        return TypeInformation.getOutputType(workOnNode.getAttribute(attrName));
    }

    /**
     * Get a typed Attribute.
     * 
     * @param attrValueRO give attribute value
     * @param attrTypeR give type of the attribute
     * @return Type corresponding attribute
     */
    public static Object getTypedAttribute(final String attrValueRO,
                                           final int attrTypeR )
    {

        // attrTypeR selects the conversion: 1 float, 2 int, 3 boolean, 4 TypeInformation id, and
        // anything else the raw string. Only case 1 maps an empty value to a default. For case 2,
        // an empty or non-numeric value throws NumberFormatException. Case 3 ignores case, so
        // "TRUE" gives true, whereas getBooleanAttribute requires exactly "true".
        switch (attrTypeR)
        {
            case 1:
                // if empty -> 0
                if (attrValueRO.length() == 0)
                {
                    return new Float(0.0);
                }
                else
                {
                    return Float.parseFloat(attrValueRO);
                }
            case 2:
                return Integer.parseInt(attrValueRO);
            case 3:
                return Boolean.parseBoolean(attrValueRO);
            case 4:
                return TypeInformation.getId(attrValueRO);
            default:
                return attrValueRO;
        }
    }

    /**
     * Get a typed Attribute.
     * 
     * @param workOnNode give node to parse attribute
     * @param attrName give attribute name
     * @param attrType give attribute type
     * @return Type corresponding attribute
     */
    public static Object getTypedAttribute(final Element workOnNode,
                                           final String attrName,
                                           final int attrType )
    {
        return getTypedAttribute(workOnNode.getAttribute(attrName), attrType);
    }

    /**
     * Get Locale Attribute.
     * 
     * @param workOnNode give node to parse attribute
     * @param attrName give attribute name
     * @return the Locale described by the attribute
     */
    public static Locale getLocaleAttribute(final Element workOnNode, 
                                            final String attrName )
    {
        // String.split drops trailing empty parts, and an input with no underscore comes back as
        // one part. So an empty attribute gives new Locale(""), not Locale.US, and case 0 is
        // reached only for values made solely of underscores. For example, "fr_CA" gives language
        // "fr" and country "CA"; parts after the third are ignored.
        String[] dummyTab = workOnNode.getAttribute(attrName).split("_");  //$NON-NLS-1$
        switch (dummyTab.length)
        {
            case 0:
                return Locale.US;
            case 1:
                return new Locale(dummyTab[0]);
            case 2:
                return new Locale(dummyTab[0], dummyTab[1]);
            default:
                return new Locale(dummyTab[0], dummyTab[1], dummyTab[2]);
        }
    }

    /**
     * Get an attribute from the XML source
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return return the TypeInformation ID
     */
    public static int getTypeAttribute(final Element workOnNode, 
                                       final String attrName )
    {
        return TypeInformation.getId(workOnNode.getAttribute(attrName));
    }

    /**
     * Get an attribute from the XML source, if he doesn't exist, return 0
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return the integer that represents the attribute, or 0
     */
    public static int getIntegerAttribute(final Element workOnNode,
                                          final String attrName )
    {
        return getIntegerAttribute(workOnNode, attrName, 0);
    }

    /**
     * Get an attribute from the XML source, if he doesn't exist, return the
     * fallback
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @param fallback the value to return if the attribute does not exists
     * @return the integer that represents the attribute, or the fallback value
     */
    public static int getIntegerAttribute(final Element workOnNode, 
                                          final String attrName,
                                          final int fallback )
    {
        // DOM getAttribute returns "" for an absent attribute, so absent and empty both give the
        // fallback. Any other non-integer text, including surrounding spaces, throws
        // NumberFormatException.
        String attr = workOnNode.getAttribute(attrName);
        if (attr == null || attr.length() == 0)
        {
            return fallback;
        }
        return Integer.parseInt(workOnNode.getAttribute(attrName));
    }

    /**
     * Get an attribute from the XML source, if he doesn't exist, return 0.0
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return the float that represents the attribute, or 0.0
     */
    public static float getFloatAttribute(final Element workOnNode,
                                          final String attrName )
    {
        return getFloatAttribute(workOnNode, attrName, 0.0f);
    }

    /**
     * Get an attribute from the XML source, if the attribute doesn't exist,
     * return the fallback
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @param fallback the value to return if the attribute does not exists
     * @return the float that represents the attribute, or the fallback value
     */
    public static float getFloatAttribute(final Element workOnNode,
                                          final String attrName,
                                          final float fallback)
    {
        // Absent or empty gives the fallback. Otherwise Float.parseFloat applies: it accepts
        // surrounding whitespace and forms such as "1e3" or "NaN", and throws
        // NumberFormatException on other text.
        String attr = workOnNode.getAttribute(attrName);
        if (attr == null || attr.length() == 0)
        {
            return fallback;
        }
        return Float.parseFloat(workOnNode.getAttribute(attrName));
    }

    /**
     * Get an attribute from the XML source, if he doesn't exist, return false.
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return return the boolean that represents the attribute
     */
    public static boolean getBooleanAttribute(final Element workOnNode, 
                                              final String attrName )
    {
        return getBooleanAttribute(workOnNode, attrName, false);
    }

    /**
     * Get an attribute from the XML source, if he doesn't exist, return
     * fallback.
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @param fallback the value to return if the attribute does not exists
     * @return return the boolean that represents the attribute
     */
    public static boolean getBooleanAttribute(final Element workOnNode,
                                              final String attrName,
                                              final boolean fallback)
    {
        // Absent or empty gives the fallback. Any other value is true only if it is exactly
        // "true", so "TRUE" or "1" give false even when the fallback is true.
        String attr = workOnNode.getAttribute(attrName);
        if (attr == null || attr.length() == 0)
        {
            return fallback;
        }
        return workOnNode.getAttribute(attrName).equals("true"); //$NON-NLS-1$
    }

    /**
     * Get an attribute from the XML source and tranform it in a Date Object
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return return the Date Object that represents the attribute
     */
    public static Date getDateAttribute(final Element workOnNode, 
                                        final String attrName )
    {
        // A string of digits, optionally signed, is read as milliseconds since the epoch; for
        // example, "1000" is one second after it. Anything else is tried against the pattern
        // below. Absent, empty or unparseable values return null.
        String dummy = workOnNode.getAttribute(attrName);
        Date ret = null;

        if (dummy != null && dummy.length() > 0)
        {
            try
            {
                long timeMillis = Long.parseLong(dummy);
                ret = new Date(timeMillis);
            }
            catch (NumberFormatException e)
            {
                // A new formatter is created on each call because SimpleDateFormat is not
                // thread-safe. It uses the default locale and time zone and is lenient, so month
                // 13 rolls into the following year. Text after a matching prefix is ignored.
                SimpleDateFormat sdf =
                        new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"); //$NON-NLS-1$
                try
                {
                    ret = sdf.parse(dummy);
                }
                catch (ParseException e1)
                {
                    // ignore parse exception
                }
            }
        }

        return ret;
    }

    /**
     * Get an attribute from the XML source and tokenize it to CSV values
     * 
     * @param workOnNode the node to retrieve the attribute
     * @param attrName the name of the attribute
     * @return return the String array with the values inside
     */
    public static String[] getCSVAttribute(final Element workOnNode, 
                                           final String attrName )
    {
        // The value is split on every comma with no quoting, then each part is trimmed.
        // String.split drops trailing empty parts but keeps inner ones, so "a, ,b,," gives {"a",
        // "", "b"}.
        String attr = workOnNode.getAttribute(attrName);
        if (attr == null || attr.length() <= 0)
        {
            return new String[0];
        }
        String[] ret = attr.split(","); //$NON-NLS-1$
        for (int i = 0; i < ret.length; i++)
        {
            ret[i] = ret[i].trim();
        }
        return ret;
    }

    /**
     * Encode the String to XML
     * 
     * @param source the string to encode
     * @return a XML friendly string
     */
    public static String xmlEncode(final String source)
    {
        // A null input is returned as null.
        if (source == null)
        {
            return null;
        }
        // buf is created only at the first escaped character, so nothing is copied before then.
        // start is the index after the last escaped character, and length counts the plain
        // characters since then; each escape first flushes that pending run.
        StringBuffer buf = null;
        char[] srcChar = source.toCharArray();
        int start = 0;
        int length = 0;
        char c;
        for (int i = 0; i < srcChar.length; i++)
        {
            c = srcChar[i];
            switch (c)
            {
                case '<':
                {
                    if (buf == null)
                    {
                        // The capacity covers only the first replacement, and StringBuffer grows
                        // for any later ones. For example, "a<b" needs 3 + LTL = 6 characters for
                        // "a&lt;b".
                        buf = new StringBuffer(source.length() + LTL);
                    }
                    buf.append(srcChar, start, length);
                    buf.append("&lt;"); //$NON-NLS-1$
                    start = i + 1;
                    length = 0;
                    break;
                }

                case '>':
                {
                    if (buf == null)
                    {
                        buf = new StringBuffer(source.length() + GTL);
                    }
                    buf.append(srcChar, start, length);
                    buf.append("&gt;"); //$NON-NLS-1$
                    start = i + 1;
                    length = 0;
                    break;
                }

                case '"':
                {
                    if (buf == null)
                    {
                        buf = new StringBuffer(source.length() + QUOTL);
                    }
                    buf.append(srcChar, start, length);
                    buf.append("&quot;"); //$NON-NLS-1$
                    start = i + 1;
                    length = 0;
                    break;
                }

                case '&':
                {
                    if (buf == null)
                    {
                        buf = new StringBuffer(source.length() + AMPL);
                    }
                    buf.append(srcChar, start, length);
                    buf.append("&amp;"); //$NON-NLS-1$
                    start = i + 1;
                    length = 0;
                    break;
                }

                case '\'':
                {
                    if (buf == null)
                    {
                        buf = new StringBuffer(source.length() + APOSL);
                    }
                    buf.append(srcChar, start, length);
                    buf.append("&apos;"); //$NON-NLS-1$
                    start = i + 1;
                    length = 0;
                    break;
                }

                default:
                {
                    length += 1;
                }
            }
        }

        // start stays 0 only when nothing was escaped, because every escape sets it to at least 1;
        // in the else branch buf is therefore non-null. Returning source itself avoids copying
        // strings that need no escaping.
        if (start == 0)
        {
            // there wasn't any escaped xml characters in source
            return source;
        }
        else
        {
            // some stuff was escaped
            buf.append(srcChar, start, source.length() - start);
            return buf.toString();
        }
    }

    /**
     * Create a new DocumentBuilderFactory non validating 
     * 
     * @return a non validating dbf
     */
    public static DocumentBuilderFactory newDBFactoryNonValidating()
    {
        // Turning off validation alone does not stop an external DTD or external entities from
        // loading. The features below do that, for parsers that recognise them.
        DocumentBuilderFactory dbFactory =
                javax.xml.parsers.DocumentBuilderFactory.newInstance();
        dbFactory.setValidating(false);

        try
        {
            // All three features share one try block, so the first unsupported feature is logged
            // and the ones after it are left unset. The first URI is specific to Apache-based
            // parsers, and other parsers may reject it with ParserConfigurationException.
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", //$NON-NLS-1$
                                 false);
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", //$NON-NLS-1$
                                 false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", //$NON-NLS-1$
                                 false);
        }
        catch (ParserConfigurationException e)
        {
            MessageStack.getInstance().addException(e);
        }
        catch (AbstractMethodError e)
        {
            // AbstractMethodError comes from factory implementations built against an API without
            // setFeature. It is thrown at the first call, so the factory is returned with only
            // validation turned off.
            MessageStack.getInstance().addText(e.getMessage());
        }

        return dbFactory;
    }
}
