package com.ef;

import org.w3c.dom.Element;

/**
 * An answer that sends the browser on to another URL: an ef:redirect element with its url.
 */
public class EFRedirect {

    private final String url;

    public EFRedirect(final String url) {
        this.url = url;
    }

    public Element toElement() {
        final Element redirect = XMLUtils.newEfElement("redirect");
        redirect.setAttribute("url", this.url);
        return redirect;
    }
}
