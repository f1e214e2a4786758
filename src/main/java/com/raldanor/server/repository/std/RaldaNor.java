package com.raldanor.server.repository.std;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.User;
import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SevereLicenseException;
import com.raldanor.common.license.StandardLicenseException;
import com.raldanor.common.service.ErrorCreator;
import com.raldanor.common.service.ErrorService;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceExecutor;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.strategy.ServiceExecuteException;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.DownloadServlet;
import com.raldanor.server.browser.DetectBrowser;
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.xml.DocParser;
import com.raldanor.xml.DocumentCache;
import com.raldanor.xml.DocumentCreateException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * The standard edition's engine. The SDF is the request's translated path; its folder under
 * ${EF_ROOT}/plugins becomes the request attribute EF_PLUGIN_PATH, the download servlet's path
 * EF_DOWNLOAD_URL, and the portal's EF_ROOT, EF_CONF_ROOT and EF_DATA_ROOT attributes of the
 * same names. The authority of the SDF's agent
 * logs the user in; the ACLs of the SDF hide services from users; the license gives each logged
 * user's session its tokens. The answer carries the SDF's xml-stylesheet instructions, which name
 * the pages made of it.
 */
public class RaldaNor implements com.raldanor.common.RaldaNor {

    private static final String NS = "http://www.raldanor.com/2000/RaldaNor";

    private final ServiceDefinitionStore store;
    private final ServiceFactory serviceFactory;
    private final ServiceExecutor serviceExecutor;
    private final DocParser parser;

    public RaldaNor(final ServiceDefinitionStore store, final ServiceFactory serviceFactory,
        final ServiceExecutor serviceExecutor, final DocParser parser) {
        this.store = store;
        this.serviceFactory = serviceFactory;
        this.serviceExecutor = serviceExecutor;
        this.parser = parser;
    }

    @Override
    public Node process(final String uri, final HttpServletRequest request,
        final HttpServletResponse response, final boolean mustExecute) {
        final String sdf = ServerUtils.getFileFromRequest(request);
        if (!Utils.isVoid(sdf)) {
            store.ensureSDF(sdf);
            final String pluginPath = Utils.findPluginRoot(sdf);
            if (pluginPath != null) {
                request.setAttribute("EF_PLUGIN_PATH", pluginPath);
            }
        }
        request.setAttribute("EF_DOWNLOAD_URL",
            request.getContextPath() + DownloadServlet.getServletPath());
        for (final String root : new String[] {"EF_ROOT", "EF_CONF_ROOT", "EF_DATA_ROOT"}) {
            request.setAttribute(root, Utils.getProperty(root));
        }
        final ServiceInfo serviceInfo = store.getService(uri);
        final Node login = login(uri, serviceInfo, sdf, request);
        if (login != null) {
            return login;
        }
        if (!mustExecute) {
            return emptyOutput(uri);
        }
        User user = ContextUtils.getContext().getUser();
        if (user == null) {
            user = ServerUtils.getUserFrom(request);
        }
        if (serviceInfo == null || !isVisible(serviceInfo, user, request)) {
            getLog().warn("service (" + uri + ") not found in (" + sdf + "), or hidden by its ACL");
            return error(uri, "The service (" + uri + ") is not defined.", "Service not found");
        }
        // The license's tokens are counted per session of a logged user (the token allocation
        // table): such a session runs services only while it holds them. A run that names another
        // user (run as a user, a trigger) has no session of its own: only the license is checked.
        if (user != null) {
            final User sessionUser = ServerUtils.getUserFrom(request);
            try {
                if (sessionUser != null && sessionUser.getUsername().equals(user.getUsername())) {
                    Utils.locate(LicenseManager.class).getToken(request);
                } else {
                    Utils.locate(LicenseManager.class).check(request);
                }
            } catch (final StandardLicenseException | SevereLicenseException e) {
                getLog().warn("license refused for (" + uri + "): " + e.getMessage());
                return error(uri, e.getMessage(), "License Error");
            }
        }
        final Service service = serviceFactory.create(serviceInfo, request, user);
        DetectBrowser.parse(request).writeTo(service.getEnv());
        Node node;
        try {
            node = serviceExecutor.execute(service, serviceInfo.getAgent().isLocal()).toNode();
        } catch (final ServiceExecuteException see) {
            return ErrorCreator.createErrorNode(service, see, see.getMessage());
        }
        if (node == null) {
            // an action that gives no output
            node = emptyOutput(uri);
        }
        addStylesheets(serviceInfo.getElement().getOwnerDocument(), node.getOwnerDocument());
        return node;
    }

    /**
     * The login that the authority of the agent asks for; none when the agent names no authority,
     * when the run names its user (a service run as a user), or when the user is logged in. The
     * agent is the service's, else the one of the request's SDF.
     */
    private static Node login(final String uri, final ServiceInfo serviceInfo, final String sdf,
        final HttpServletRequest request) {
        String authority = null;
        if (serviceInfo != null) {
            authority = serviceInfo.getAgent().getAuthority();
        } else if (!Utils.isVoid(sdf)) {
            try {
                authority = Utils.locate(DocumentCache.class).getDocument(sdf).getDocumentElement()
                    .getAttribute("authority");
            } catch (final DocumentCreateException e) {
                // the store has logged why the SDF can't be read
            }
        }
        if (Utils.isVoid(authority) || ContextUtils.getContext().getUser() != null) {
            return null;
        }
        return Utils.locate(AuthenticationManager.class).authenticate(authority, uri, request);
    }

    /**
     * @return whether the service is left to the user once the ACLs that its SDF applies (see
     *         {@link AuthorizationManager#applyACL}) have removed what the user may not see
     */
    private static boolean isVisible(final ServiceInfo serviceInfo, final User user,
        final HttpServletRequest request) {
        final Element service = serviceInfo.getElement();
        final Document sdf;
        synchronized (service.getOwnerDocument()) {
            sdf = (Document) service.getOwnerDocument().cloneNode(true);
        }
        final HttpSession session = request.getSession(false);
        final NodeList services = Utils.locate(AuthorizationManager.class).applyACL(sdf,
            user == null ? null : user.getUsername(), session == null ? null : session.getId())
            .getElementsByTagNameNS(NS, "service");
        for (int i = 0; i < services.getLength(); i++) {
            if (service.getAttribute("id").equals(((Element) services.item(i)).getAttribute("id"))) {
                return true;
            }
        }
        return false;
    }

    private Node error(final String uri, final String message, final String title) {
        return new ErrorService(message, title, parser) {
            {
                setURI(uri);
                setCode(1);
            }
        }.toNode();
    }

    private Node emptyOutput(final String uri) {
        final Document document = parser.newDocument();
        final Element output = document.createElementNS(NS, "ef:output");
        if (uri != null) {
            output.setAttribute("uri", uri);
        }
        document.appendChild(output);
        return output;
    }

    private static void addStylesheets(final Document sdf, final Document result) {
        for (Node child = sdf.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof ProcessingInstruction
                && "xml-stylesheet".equals(((ProcessingInstruction) child).getTarget())) {
                result.insertBefore(result.importNode(child, false), result.getDocumentElement());
            }
        }
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
