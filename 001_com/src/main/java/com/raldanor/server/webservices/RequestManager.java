package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Makes the requests and responses with which a web-service call runs the services of an SDF,
 * over the call's own HTTP request and response.
 */
class RequestManager {

    WSHttpServletRequestWrapper request(final String sdfURL, final String serviceURI)
            throws InvalidSDF, RaldaNorInternalException {
        final HttpServletRequest request = WSUtils.getRequestResponseProvider().getRequest();
        if (request == null) {
            throw new RaldaNorInternalException("No HTTP request for the web-service call");
        }
        return new WSHttpServletRequestWrapper(request, sdfURL);
    }

    /**
     * A request in the caller's HTTP session, whose id must be the one given.
     */
    WSHttpServletRequestWrapper sessionAwareRequest(final String sdfURL, final String serviceURI,
            final String sessionID) throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        final WSHttpServletRequestWrapper request = request(sdfURL, serviceURI);
        final HttpSession session = request.getSession(false);
        if (Utils.isVoid(sessionID) || session == null || !sessionID.equals(session.getId())) {
            throw new InvalidSession(sessionID);
        }
        return request;
    }

    WSHttpServletResponseWrapper response() throws RaldaNorInternalException {
        final HttpServletResponse response = WSUtils.getRequestResponseProvider().getResponse();
        if (response == null) {
            throw new RaldaNorInternalException("No HTTP response for the web-service call");
        }
        return new WSHttpServletResponseWrapper(response);
    }
}
