package com.raldanor.common.strategy.scriptlet;

/**
 * Thrown by a scriptlet to answer with an error: the service's output is an ef:error with this
 * title and message.
 */
public class EFErrorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String title;

    public EFErrorException(final String title, final String message) {
        super(message);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
