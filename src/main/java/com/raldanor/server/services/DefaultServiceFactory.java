package com.raldanor.server.services;

import com.raldanor.common.User;
import com.raldanor.common.service.ActionInfo;
import com.raldanor.common.service.BaseActionInfo;
import com.raldanor.common.service.BaseService;
import com.raldanor.common.service.Service;
import com.raldanor.common.service.ServiceFactory;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.utils.Utils;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Makes a service run from its SDF element: the first ef:action is its action, and the request's
 * parameters and attributes whose names are valid property names are its properties. The action
 * is also kept as the attribute named by {@link ActionInfo}'s class, for the strategy that wraps the
 * run. A service runs in the spooler EF_REUSE_SPOOLER when its user owns it, else in a new one, owned
 * by its user, when its SDF declares its spooler.
 */
public class DefaultServiceFactory implements ServiceFactory {

    private static final String NS = "http://www.raldanor.com/2000/RaldaNor";

    /**
     * The marks of the kernel's own calls (execute, web services), which only request attributes set.
     */
    private static final Set<String> CALL_MARKS = new HashSet<String>(
        Arrays.asList("EF_CALLSERVICE_REQUEST", "EF_WEBSERVICE_REQUEST"));

    @Override
    public Service create(final ServiceInfo serviceInfo, final HttpServletRequest request,
        final User user) {
        return new RequestService(serviceInfo, request, user);
    }

    /**
     * The attributes of an ef:action: id, context, type (the language), src, output-type and
     * encoding; its text is the command.
     */
    private static ActionInfo actionOf(final Element service) {
        final NodeList actions = service.getElementsByTagNameNS(NS, "action");
        if (actions.getLength() == 0) {
            return null;
        }
        final Element action = (Element) actions.item(0);
        return new BaseActionInfo(action.getAttribute("id"), action.getAttribute("context"),
            action.getAttribute("type"), action.getAttribute("src"), action.getTextContent(),
            action.getAttribute("output-type"), action.getAttribute("encoding"));
    }

    /**
     * Whether an ef:spooler stands beside the service or one of its ancestors, where the SDF
     * loader looks for a service's spooler before it gives the default one.
     */
    private static boolean declaresSpooler(final Element service) {
        for (Node node = service; node != null; node = node.getParentNode()) {
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (NS.equals(child.getNamespaceURI()) && "spooler".equals(child.getLocalName())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static final class RequestService extends BaseService {

        private static final long serialVersionUID = 1L;

        RequestService(final ServiceInfo serviceInfo, final HttpServletRequest request,
            final User user) {
            for (final Enumeration<String> names = request.getParameterNames();
                names.hasMoreElements();) {
                final String name = names.nextElement();
                if (Utils.isValidPropertyName(name) && !CALL_MARKS.contains(name)) {
                    setEnv(name, request.getParameter(name));
                }
            }
            for (final Enumeration<String> names = request.getAttributeNames();
                names.hasMoreElements();) {
                final String name = names.nextElement();
                if (Utils.isValidPropertyName(name)) {
                    setEnv(name, String.valueOf(request.getAttribute(name)));
                }
            }
            exportMetadata(spoolerOf(request.getParameter("EF_EXPORT_METADATA")), user);
            // Set last, so that no parameter takes the place of the user or the context.
            setURI(serviceInfo.getURI());
            setUser(user);
            final ActionInfo action = actionOf(serviceInfo.getElement());
            setAction(action);
            setAttribute(ActionInfo.class.getName(), action);
            final Spooler reused = spoolerOf(request.getParameter("EF_REUSE_SPOOLER"));
            if (spoolerIsReuseable(reused)) {
                setSpooler(reused);
            } else if (declaresSpooler(serviceInfo.getElement())) {
                setSpooler(spoolerRepository().create(serviceInfo.getSpooler(), user));
            }
        }

        private Spooler spoolerOf(final String uri) {
            return Utils.isVoid(uri) ? null : spoolerRepository().getSpooler(uri);
        }

        /**
         * Makes the metadata of the user's spooler that the user may see properties of the service
         * (EF_EXPORT_METADATA).
         */
        private void exportMetadata(final Spooler spooler, final User user) {
            if (spooler == null || user != null && !spooler.belongsTo(user)) {
                return;
            }
            for (final Map.Entry<String, Spooler.Metadata> metadata : spooler.getAllMetadata().entrySet()) {
                final String visibleTo = metadata.getValue().getVisibleTo();
                if (visibleTo == null || user == null || "owner".equals(visibleTo)
                    || visibleTo.equals(user.getUsername())) {
                    setEnv(metadata.getKey(), metadata.getValue().getValue());
                }
            }
        }
    }
}
