package com.raldanor.acl;

import com.raldanor.common.utils.log.LogFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The pattern is an XPath expression on the ACL document, with the prefix "ef" for its namespace;
 * the text of each node it selects is an ACL id, e.g. "//ef:acl[@id='a']/@id".
 */
class XPathSelector extends ACLSelector {

    private static final NamespaceContext EF_NAMESPACE = new NamespaceContext() {
        @Override
        public String getNamespaceURI(String prefix) {
            return "ef".equals(prefix) ? "http://www.raldanor.com/2000/RaldaNor" : XMLConstants.NULL_NS_URI;
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return null;
        }

        @Override
        public Iterator<String> getPrefixes(String namespaceURI) {
            return Collections.emptyIterator();
        }
    };

    private final Document document;
    private final XPath xpath = XPathFactory.newInstance().newXPath();

    XPathSelector(Document document) {
        this.document = document;
        xpath.setNamespaceContext(EF_NAMESPACE);
    }

    /**
     * Synchronized: neither the XPath nor the document may be used by two threads at once.
     */
    @Override
    synchronized List<String> select(String pattern) {
        final List<String> ids = new ArrayList<>();
        try {
            final NodeList nodes = (NodeList) xpath.evaluate(pattern, document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                ids.add(nodes.item(i).getTextContent().trim());
            }
        } catch (XPathExpressionException exc) {
            LogFactory.getLog(getClass()).warn("Invalid ACL selector (" + pattern + ")", exc);
        }
        return ids;
    }
}
