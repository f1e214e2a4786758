package com.ef;

import org.w3c.dom.Element;

/**
 * An error that a service answers with: an ef:error element with its title, message and,
 * optionally, the command (or place) it comes from.
 */
public class EFError {

    private final String title;
    private final String message;
    private final String command;

    public EFError(final String title, final String message) {
        this(title, message, null);
    }

    public EFError(final String title, final String message, final String command) {
        this.title = title;
        this.message = message;
        this.command = command;
    }

    /**
     * The error that the throwable tells of, titled with its class.
     */
    public EFError(final Throwable throwable) {
        this(throwable.getClass().getSimpleName(), throwable.getMessage());
    }

    /**
     * The error an ef:error element holds.
     */
    public EFError(final Element error) {
        this(XMLUtils.textOf(error, "ef:title"), XMLUtils.textOf(error, "ef:message"),
            XMLUtils.textOf(error, "ef:command"));
    }

    public Element toElement() {
        final Element error = XMLUtils.newEfElement("error");
        XMLUtils.appendEfText(error, "title", this.title);
        XMLUtils.appendEfText(error, "message", this.message);
        XMLUtils.appendEfText(error, "command", this.command);
        return error;
    }

    /**
     * @return "title: message", followed by " (command)" when there is one
     */
    @Override
    public String toString() {
        return this.title + ": " + this.message
            + (EfUtils.isVoid(this.command) ? "" : " (" + this.command + ")");
    }
}
