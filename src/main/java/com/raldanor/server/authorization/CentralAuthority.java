package com.raldanor.server.authorization;

import com.raldanor.common.authorization.AuthenticationManager;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.authorization.os.FlexibleOperatingSystemAuthorizationService;
import com.raldanor.server.utils.ServerUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Node;

/**
 * The authentication manager of the portal. An agent's authority is the plug-in whose login
 * command (bin/ef.auth) checks the credentials; the user it accepts is kept in the request's
 * session, which the session manager then lists.
 */
public class CentralAuthority implements AuthenticationManager {

    private final RaldaNorSessionManager sessionManager;

    public CentralAuthority(RaldaNorSessionManager sessionManager) {
        this.sessionManager = sessionManager;
    }

    @Override
    public Node authenticate(String authority, String uri, HttpServletRequest request) {
        if (ServerUtils.getUserFrom(request) != null) {
            return null;
        }
        final AbstractAuthorizationService service = new FlexibleOperatingSystemAuthorizationService(authority);
        service.init(uri, request);
        if (!service.authenticate()) {
            return service.toNode(true);
        }
        final HttpSession session = request.getSession(true);
        session.setAttribute(ServerUtils.USER, service.getUser());
        sessionManager.registerSession(session);
        getLog().info("User (" + service.getUser().getUsername() + ") logged in through authority (" + authority + ")");
        return null;
    }

    private Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
