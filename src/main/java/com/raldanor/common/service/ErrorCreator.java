package com.raldanor.common.service;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.xml.DocParser;

import org.w3c.dom.Node;

/**
 * Turns a failure of a service into the service's error output.
 */
public final class ErrorCreator {

    private ErrorCreator() {
    }

    /**
     * Logs the failure and gives an ef:output of the service holding an ef:error with the message.
     */
    public static Node createErrorNode(final Service service, final Exception exception,
        final String message) {
        LogFactory.getLog(ErrorCreator.class).error(
            message + " (" + service.URI() + ")", exception);
        final ErrorService error = new ErrorService(message,
            "An error occurred executing: " + service.URI(),
            Utils.locate(DocParser.class)) {
        };
        error.setURI(service.URI());
        error.setCode(1);
        return error.toNode();
    }
}
