package com.ef;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML helpers of the plug-ins. Tag names are qualified names as written, e.g. "ef:error".
 */
public final class XMLUtils {

    static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private XMLUtils() {
    }

    /**
     * @return the first element with this tag name under the node (a document or an element), in
     *         document order, or null when there is none or no node
     */
    public static Element getFirstElementByTagName(final Node node, final String tagName) {
        final NodeList list;
        if (node instanceof Document) {
            list = ((Document) node).getElementsByTagName(tagName);
        } else if (node instanceof Element) {
            list = ((Element) node).getElementsByTagName(tagName);
        } else {
            return null;
        }
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /**
     * @return the node as XML text, without an XML declaration
     */
    public static String nodeToString(final Node node) throws TransformerException, IOException {
        final Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        final StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * @return a new, namespace aware document with no content
     */
    public static Document emptyDocument() {
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (final ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the root element "ef:" + name of a new document
     */
    static Element newEfElement(final String name) {
        final Document document = emptyDocument();
        final Element element = document.createElementNS(EF_NS, "ef:" + name);
        document.appendChild(element);
        return element;
    }

    /**
     * Appends the child "ef:" + name holding the text, unless the text is void.
     */
    static void appendEfText(final Element parent, final String name, final String text) {
        if (!EfUtils.isVoid(text)) {
            parent.appendChild(parent.getOwnerDocument().createElementNS(EF_NS, "ef:" + name))
                .setTextContent(text);
        }
    }

    /**
     * @return the text of the first element with this tag name under the element, or null
     */
    static String textOf(final Element element, final String tagName) {
        final Element child = getFirstElementByTagName(element, tagName);
        return child == null ? null : child.getTextContent();
    }
}
