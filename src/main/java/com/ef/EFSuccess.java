package com.ef;

import org.w3c.dom.Element;

/**
 * The answer of a service that succeeded: an ef:success element with its message and, optionally,
 * a title.
 */
public class EFSuccess {

    private final String title;
    private final String message;

    public EFSuccess(final String message) {
        this(null, message);
    }

    public EFSuccess(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    public Element toElement() {
        final Element success = XMLUtils.newEfElement("success");
        XMLUtils.appendEfText(success, "title", this.title);
        XMLUtils.appendEfText(success, "message", this.message);
        return success;
    }
}
