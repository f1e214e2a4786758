package com.ef.interactive.utils;

import org.w3c.dom.Element;

/**
 * Exception thrown during an execution of a service through an {@link
 * com.ef.ServiceParametersBuilder}.
 */
public class ExecuteException extends Exception {

    /**
     * A part of the XML output that contains the message related to the error
     * occurred during the service execution (could be null).
     */
    private final Element element;

    /**
     * Creates new exception with given element 
     * and specified message.
     *
     * @param elem the element related to the error
     * @param errorMessage the error message
     */
    public ExecuteException(final Element elem, final String errorMessage) {
        // The element may be null. It is kept alongside the message so callers can inspect the
        // service output.
        super(errorMessage);
        this.element = elem;
    }
    
    /**
     * Creates new exception with given element.
     *
     * @param elem the element related to the error
     */
    public ExecuteException(final Element elem) {
        // No message is passed, so getMessage() returns null for exceptions built this way.
        this.element = elem;
    }

    /**
     * Gets the element associated to the error occurred during the service
     * execution.
     *
     * @return the output element (could be null)
     */
    public Element getElement() {
        return element;
    }

}
