package com.raldanor.common.utils.xml;

import java.util.AbstractList;
import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A DOM node list seen as a java.util.List, for scriptlets.
 */
public class NodeListWrapper extends AbstractList<Node> {

    private final NodeList nodes;

    public NodeListWrapper(final NodeList nodes) {
        this.nodes = nodes;
    }

    @Override
    public Node get(final int index) {
        return nodes.item(index);
    }

    @Override
    public int size() {
        return nodes.getLength();
    }

    /**
     * A list of nodes that is a DOM node list too.
     */
    public static class ArrayListNodeList extends ArrayList<Node> implements NodeList {

        private static final long serialVersionUID = 1L;

        public Node item(final int index) {
            return index < size() ? get(index) : null;
        }

        public int getLength() {
            return size();
        }
    }
}
