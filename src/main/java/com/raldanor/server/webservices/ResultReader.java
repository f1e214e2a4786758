package com.raldanor.server.webservices;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads what a service run by a web-service call answered, and turns its failures into faults.
 */
final class ResultReader {

    private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private ResultReader() {
    }

    /**
     * An answer that holds an ef:login is the portal asking for credentials: those given were
     * not accepted.
     */
    static void isAuthenticated(final Node result, final Credentials[] credentials) throws InvalidCredentials {
        if (find(result, "login") != null) {
            throw new InvalidCredentials("Authentication failed for credentials " + WSUtils.toString(credentials));
        }
    }

    /**
     * @throws RaldaNorInternalException when the answer holds an ef:error: its title and message
     */
    static void throwEFInternalExceptionIfNeeded(final Node result) throws RaldaNorInternalException {
        final Element error = find(result, "error");
        if (error != null) {
            final Element title = find(error, "title");
            final Element message = find(error, "message");
            throw new RaldaNorInternalException(title == null || message == null ? error.getTextContent().trim()
                    : title.getTextContent().trim() + ": " + message.getTextContent().trim());
        }
    }

    /**
     * @throws RaldaNorInternalException when the answer's ef:output has an exit code other than 0
     */
    static void throwEFInternalExceptionIfOutputExitCodeIsNotZero(final Node result)
            throws RaldaNorInternalException {
        final Element output = find(result, "output");
        final String exitCode = output == null ? "" : output.getAttribute("exit-code");
        if (!exitCode.isEmpty() && !"0".equals(exitCode)) {
            throw new RaldaNorInternalException("Service (" + output.getAttribute("uri") + ") ended with exit code ("
                    + exitCode + "): " + output.getTextContent().trim());
        }
    }

    /**
     * @return the node itself or its first descendant that is the ef: element of this name
     */
    private static Element find(final Node node, final String localName) {
        if (node instanceof Element && EF_NS.equals(node.getNamespaceURI()) && localName.equals(node.getLocalName())) {
            return (Element) node;
        }
        final NodeList found = node instanceof Document ? ((Document) node).getElementsByTagNameNS(EF_NS, localName)
                : node instanceof Element ? ((Element) node).getElementsByTagNameNS(EF_NS, localName) : null;
        return found == null || found.getLength() == 0 ? null : (Element) found.item(0);
    }
}
