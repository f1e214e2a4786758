package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.server.RaldaNorSessionManager;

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
     * A request in the portal's HTTP session of the given id.
     */
    WSHttpServletRequestWrapper sessionAwareRequest(final String sdfURL, final String serviceURI,
            final String sessionID) throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        final WSHttpServletRequestWrapper request = request(sdfURL, serviceURI);
        request.setSession(session(sessionID));
        return request;
    }

    /**
     * @param sessionID the id of a portal HTTP session, as its session cookie holds it
     * @return the session, as the session manager keeps it
     * @throws InvalidSession when it keeps none of this id
     */
    HttpSession session(final String sessionID) throws InvalidSession {
        final RaldaNorSessionManager sessions = Utils.locate(RaldaNorSessionManager.class);
        HttpSession session = Utils.isVoid(sessionID) ? null : sessions.getHttpSession(sessionID);
        if (session == null && sessionID != null && sessionID.indexOf('.') > 0) {
            // the cookie may add the server's node name after a dot
            session = sessions.getHttpSession(sessionID.substring(0, sessionID.lastIndexOf('.')));
        }
        if (session == null) {
            throw new InvalidSession(sessionID);
        }
        return session;
    }

    WSHttpServletResponseWrapper response() throws RaldaNorInternalException {
        final HttpServletResponse response = WSUtils.getRequestResponseProvider().getResponse();
        if (response == null) {
            throw new RaldaNorInternalException("No HTTP response for the web-service call");
        }
        return new WSHttpServletResponseWrapper(response);
    }
}
