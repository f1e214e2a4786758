package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.xml.DocParser;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the licensing of a portal that runs on an Amazon EC2 instance, which is sold and
 * metered through the cloud's marketplace. That service cannot be reached from this project, so
 * this manager answers as an instance that has not been paid for: it refuses every token.
 */
public class EC2LicenseManager implements LicenseManager {

    private static final String MESSAGE = "EC2 licensing is not available on this server";

    @Override
    public void getToken(HttpServletRequest request) throws NoTokenAvailableException {
        throw new NoTokenAvailableException(MESSAGE, null);
    }

    @Override
    public void check(HttpServletRequest request) throws NoTokenAvailableException {
        throw new NoTokenAvailableException(MESSAGE, null);
    }

    @Override
    public void register(LicensedComponent component) {
    }

    @Override
    public Document getStatus() {
        final Document document = Utils.locate(DocParser.class).newDocument();
        final Element status = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-status");
        final Element error = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
        error.setAttribute("type", "license");
        error.setTextContent(MESSAGE);
        status.appendChild(error);
        document.appendChild(status);
        return document;
    }

    @Override
    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        throw new NoSuchLicenseException(MESSAGE);
    }

    @Override
    public void releaseSessionLicenses(String sessionId) {
    }
}
