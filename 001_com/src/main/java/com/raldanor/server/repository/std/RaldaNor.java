package com.raldanor.server.repository.std;

import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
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
import com.raldanor.server.utils.ServerUtils;
import com.raldanor.xml.DocParser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * The standard edition's engine. The SDF is the request's translated path; its folder under
 * ${EF_ROOT}/plugins becomes the request attribute EF_PLUGIN_PATH. The answer carries the SDF's
 * xml-stylesheet instructions, which name the pages made of it.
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
        if (!mustExecute) {
            return emptyOutput(uri);
        }
        final ServiceInfo serviceInfo = store.getService(uri);
        if (serviceInfo == null) {
            getLog().warn("service (" + uri + ") not found in (" + sdf + ")");
            return new ErrorService("The service (" + uri + ") is not defined.",
                "Service not found", parser) {
                {
                    setURI(uri);
                    setCode(1);
                }
            }.toNode();
        }
        User user = ContextUtils.getContext().getUser();
        if (user == null) {
            user = ServerUtils.getUserFrom(request);
        }
        final Service service = serviceFactory.create(serviceInfo, request, user);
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
