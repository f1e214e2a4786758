package com.ef.session;

import com.ef.XMLUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Items that a service answers to keep in the user's session: an ef:session element holding an
 * ef:item, named by its attribute "id", for each.
 */
public class Session {

    private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private final Map<String, Element> items = new LinkedHashMap<String, Element>();

    public void addItem(final String id, final Element value) {
        this.items.put(id, value);
    }

    public Node toNode() {
        final Document document = XMLUtils.emptyDocument();
        final Element session = document.createElementNS(EF_NS, "ef:session");
        document.appendChild(session);
        for (final Map.Entry<String, Element> item : this.items.entrySet()) {
            final Element element = document.createElementNS(EF_NS, "ef:item");
            element.setAttribute("id", item.getKey());
            element.appendChild(document.importNode(item.getValue(), true));
            session.appendChild(element);
        }
        return session;
    }
}
