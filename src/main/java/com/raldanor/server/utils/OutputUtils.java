package com.raldanor.server.utils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the parts of a service's answer.
 */
public final class OutputUtils {

    private static final String NS = "http://www.raldanor.com/2000/RaldaNor";

    private OutputUtils() {
    }

    /**
     * @return the answer's ef:output: the node itself, else its first ef:output descendant, else the
     *         node
     */
    public static Node getResultChildNode(final Node node) {
        if ("output".equals(node.getLocalName()) && NS.equals(node.getNamespaceURI())) {
            return node;
        }
        final NodeList outputs = node instanceof Document
            ? ((Document) node).getElementsByTagNameNS(NS, "output")
            : ((Element) node).getElementsByTagNameNS(NS, "output");
        return outputs.getLength() > 0 ? outputs.item(0) : node;
    }

    /**
     * @return what the service gave inside its ef:output: the first child element, else the
     *         ef:output itself
     */
    public static Node getOutputContentNode(final Node output) {
        for (Node child = output.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                return child;
            }
        }
        return output;
    }
}
