package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.xml.DocParser;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Gives web-service callers the service definitions of an SDF.
 */
class SdfTransformer {

    private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    /**
     * @return a copy of the SDF at this path, read from it now
     */
    Document getSdfClone(final String path) throws RaldaNorInternalException {
        try {
            return Utils.locate(DocParser.class).parse(new InputSource(new File(path).toURI().toString()));
        } catch (final SAXException | IOException e) {
            throw new RaldaNorInternalException("couldn't read SDF (" + path + "): " + e.getMessage());
        }
    }

    /**
     * Removes from the document the services whose attribute hidden is true, unless they are kept.
     */
    Document transform(final Document document, final boolean keepHidden) {
        if (!keepHidden) {
            final NodeList services = document.getElementsByTagNameNS(EF_NS, "service");
            for (int i = services.getLength() - 1; i >= 0; i--) {
                final Element service = (Element) services.item(i);
                if (Utils.isTrue(service.getAttribute("hidden"))) {
                    service.getParentNode().removeChild(service);
                }
            }
        }
        return document;
    }
}
