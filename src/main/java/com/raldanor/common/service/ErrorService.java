package com.raldanor.common.service;

import com.raldanor.xml.DocParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A service whose whole output is one error: an ef:output holding an ef:error with the given title
 * and message, built in memory.
 */
public abstract class ErrorService extends BaseService {

    private static final String NS = "http://www.raldanor.com/2000/RaldaNor";

    private final String message;
    private final String title;
    private final transient DocParser parser;

    public ErrorService(final String message, final String title, final DocParser parser) {
        this.message = message;
        this.title = title;
        this.parser = parser;
    }

    @Override
    public Node toNode() {
        final Document document = parser.newDocument();
        final Element output = document.createElementNS(NS, "ef:output");
        document.appendChild(output);
        final Element error = document.createElementNS(NS, "ef:error");
        error.setAttribute("type", "service");
        // The URI is left out when none was set, as for the error of an unnamed service.
        if (URI() != null) {
            output.setAttribute("uri", URI());
            error.setAttribute("service", URI());
        }
        output.setAttribute("exit-code", String.valueOf(exitCode()));
        output.appendChild(error);
        Element child = document.createElementNS(NS, "ef:title");
        child.appendChild(document.createTextNode(title));
        error.appendChild(child);
        child = document.createElementNS(NS, "ef:message");
        child.appendChild(document.createCDATASection(message == null ? "" : message));
        error.appendChild(child);
        return output;
    }
}
