/*
 * Each public method forwards its arguments to the one RaldaNorServer held by this instance. In a
 * finally block it then clears the context kept for the thread, whether the call returned or
 * threw. Answers that come back as DOM nodes are reduced to a single element by element(). logout
 * also uses the RequestManager directly, to find the session it ends.
 */
package com.raldanor.server.webservices;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocTransformer;

import java.io.StringWriter;

import javax.servlet.http.HttpSession;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The portal's web services, as the web-service engine publishes them (see WEB-INF/server-config.wsdd).
 * Each operation runs in the portal HTTP session whose id the caller gives, and hands on to
 * {@link RaldaNorServer}; the XML it answers is an element of the call's answer.
 */
public class RaldaNorWebService {

    /**
     * Kept in a field, and not only passed to the server, because logout needs it to look up the
     * session it invalidates.
     */
    private final RequestManager requestManager = new RequestManager();

    /**
     * The server's collaborators are looked up through Utils.locate once, when this object is
     * built, and stay fixed for its life; the SdfTransformer is a new one for each instance.
     */
    private final RaldaNorServer server = new RaldaNorServer(Utils.locate(RaldaNor.class), requestManager,
            Utils.locate(ServiceDefinitionStore.class), new SdfTransformer(), Utils.locate(DocTransformer.class),
            Utils.locate(AuthorizationManager.class));

    public void authenticate(final String sdfURL, final String serviceURI, final String sessionID,
            final Credentials[] credentials) throws InvalidCredentials, RaldaNorInternalException, InvalidSDF,
            InvalidServiceID, InvalidSession {
        try {
            server.authenticate(sdfURL, serviceURI, sessionID, credentials);
        } finally {
            // Runs on success and on every exception, so the context the call set up does not stay
            // on the thread for the next call.
            ContextUtils.clear();
        }
    }

    public Element run(final String sdfURL, final String sessionID, final String serviceURI)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        try {
            // When the server answers a whole Document, its document element is returned; any
            // other node is cast to Element.
            return element(server.run(sdfURL, sessionID, serviceURI));
        } finally {
            ContextUtils.clear();
        }
    }

    public Element run(final String sdfURL, final String sessionID, final String serviceURI, final String[] names,
            final String[] values) throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        try {
            return element(server.run(sdfURL, sessionID, serviceURI, names, values));
        } finally {
            ContextUtils.clear();
        }
    }

    public Element run(final String sdfURL, final String sessionID, final String serviceURI,
            final OptionValue[] values)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID {
        try {
            return element(server.run(sdfURL, sessionID, serviceURI, values));
        } finally {
            ContextUtils.clear();
        }
    }

    /**
     * @param format the output method of the result: xml, html or text
     * @return the service's output, turned by the stylesheets of its SDF
     */
    public String runAndTransform(final String sdfURL, final String sessionID, final String serviceURI,
            final OptionValue[] parameters, final String format)
            throws RaldaNorInternalException, InvalidSDF, InvalidServiceID, InvalidSession {
        final StringWriter result = new StringWriter();
        try {
            // The transformed text goes into the StringWriter through a StreamResult and is read
            // only after the run returns. On an exception, no partial text is returned.
            server.runAndTransform(sdfURL, sessionID, serviceURI, parameters, format, new StreamResult(result));
            return result.toString();
        } finally {
            ContextUtils.clear();
        }
    }

    public Element discoverServices(final String sessionID, final String sdfURL, final boolean keepHiddenServices)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        try {
            return element(server.discoverServices(sessionID, sdfURL, keepHiddenServices));
        } finally {
            ContextUtils.clear();
        }
    }

    /**
     * @return the services of the SDF that the caller may see, the embeds of the given one expanded
     */
    public Element expandEmbeds(final String sessionID, final String sdfURL, final String serviceID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        try {
            // keepHiddenServices is always true here, whatever the caller wants. expandEmbeds then
            // edits the discovery's owner document in place, which is why the same element is
            // returned.
            final Element discovery = element(server.discoverServices(sessionID, sdfURL, true));
            server.expandEmbeds(sessionID, sdfURL, discovery.getOwnerDocument(), serviceID);
            return discovery;
        } finally {
            ContextUtils.clear();
        }
    }

    public String getPath(final String sdfURL) throws InvalidSDF, RaldaNorInternalException {
        // The only operation that takes no session id.
        try {
            return server.getPath(sdfURL);
        } finally {
            ContextUtils.clear();
        }
    }

    public String getPath(final String sdfURL, final String sessionID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        try {
            return server.getPath(sdfURL, sessionID);
        } finally {
            ContextUtils.clear();
        }
    }

    public String getDownloadURL(final String sdfURL, final String sessionID)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession {
        try {
            return server.getDownloadURL(sdfURL, sessionID);
        } finally {
            ContextUtils.clear();
        }
    }

    /**
     * Runs the logout service of the web services' SDF in the session, then ends the session, even
     * when the service fails.
     */
    public void logout(final String sessionID) throws InvalidSession, RaldaNorInternalException {
        // The session is looked up before the run, so an unknown id fails with InvalidSession
        // before the logout service starts. It also means the finally block always has a session
        // to invalidate.
        final HttpSession session = requestManager.session(sessionID);
        try {
            server.logout(sessionID);
        } finally {
            session.invalidate();
            ContextUtils.clear();
        }
    }

    /**
     * For example, a Document answer yields its root element, while an ef:output element is
     * returned as it is.
     */
    private static Element element(final Node node) {
        return node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
    }
}
