/*
 * Runs the service that a request's "_uri" parameter names against the SDF resolved from the
 * request path, then writes the result. Before the engine runs, it fills the shared execution
 * context with the request, the response, the user and an empty ResponseProperties, and it clears
 * that context afterwards. The service can set a content name in those properties during the run.
 * When it does, write sends the output's text as a file download. Otherwise write sends the XML,
 * run through the document's stylesheets.
 */
package com.raldanor.server;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Runs the service that a request names and writes its answer. The request's path is the SDF's URL
 * (see {@link ServerUtils#retrievePathSDF}), its parameter "_uri" the service's URI, for example
 * "/raldanor/demo/demo.xml?_uri=//demo/hello&amp;name=Ann". The answer is the service's ef:output
 * XML, or the page that the stylesheets of the SDF make of it; a service that names its content
 * (see {@link ResponseProperties}) answers with its output's text, as that file.
 */
public class RaldaNorServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(final HttpServletRequest request, final HttpServletResponse response)
        throws ServletException, IOException {
        final String sdf;
        try {
            // A path that retrievePathSDF rejects answers 400 with the exception's message, and
            // nothing else runs, so the context is never filled on that path.
            sdf = ServerUtils.retrievePathSDF(request, request.getServletPath());
        } catch (final IllegalArgumentException iae) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, iae.getMessage());
            return;
        }
        // Code given sdfRequest sees the resolved SDF as its translated path, and every other call
        // passes through to the original request.
        final HttpServletRequest sdfRequest = new HttpServletRequestWrapper(request) {
            @Override
            public String getPathTranslated() {
                return sdf;
            }
        };
        // Every request has its portal session, which a web-service client names by its cookie's id.
        Utils.locate(RaldaNorSessionManager.class).keepSession(request.getSession(true));
        // The context is filled before process because the engine reads the user from it, and
        // write later reads the properties the service set there.
        final ExecutionContext context = ContextUtils.getContext();
        context.setRequest(sdfRequest);
        context.setResponse(response);
        context.setUser(ServerUtils.getUserFrom(request));
        // A fresh instance for each request, so write downloads only when this run's service set a
        // content name.
        context.setResponseProperties(new ResponseProperties());
        try {
            // The last argument is true, so the engine runs the service and does not return an
            // empty output.
            final Node node = Utils.locate(RaldaNor.class).process(request.getParameter("_uri"),
                sdfRequest, response, true);
            write(node, sdf, context.getResponseProperties(), response);
        } catch (final IOException | RuntimeException e) {
            throw e;
        } catch (final Exception e) {
            throw new ServletException(e);
        } finally {
            // Runs on success and on failure alike, so the next request on the thread starts from
            // a cleared context.
            ContextUtils.clear();
        }
    }

    private void write(final Node node, final String sdf, final ResponseProperties properties,
        final HttpServletResponse response) throws Exception {
        final String name = properties.getContentName();
        if (!Utils.isVoid(name)) {
            // Only the last path segment is kept, for example "reports/out.csv" becomes "out.csv".
            // The container maps its extension to a MIME type, with octet-stream when the
            // extension is unknown.
            final String fileName = new File(name).getName();
            final String type = getServletContext().getMimeType(fileName);
            response.setContentType(type == null ? "application/octet-stream" : type);
            response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
            // The body is the text of the output's content node, encoded as UTF-8, and no XML
            // markup is written.
            response.getOutputStream().write(OutputUtils.getOutputContentNode(
                OutputUtils.getResultChildNode(node)).getTextContent()
                .getBytes(StandardCharsets.UTF_8));
            return;
        }
        // HTML only when the result document carries an xml-stylesheet instruction, else raw XML.
        response.setContentType((hasStylesheet(node) ? "text/html" : "text/xml")
            + ";charset=UTF-8");
        final Map<String, Object> parameters = new HashMap<String, Object>();
        // The transform gets the whole document, with the SDF's file URI as its system id.
        parameters.put("transformer.doc.in",
            new DOMSource(node.getOwnerDocument(), new File(sdf).toURI().toString()));
        Utils.locate(DocTransformer.class).multiTransform(node, parameters,
            new StreamResult(response.getOutputStream()));
    }

    /**
     * Only the document's top-level nodes are scanned, which is where the engine's addStylesheets
     * puts them, ahead of the document element.
     */
    private static boolean hasStylesheet(final Node node) {
        for (Node child = node.getOwnerDocument().getFirstChild(); child != null;
            child = child.getNextSibling()) {
            if (child instanceof ProcessingInstruction
                && "xml-stylesheet".equals(((ProcessingInstruction) child).getTarget())) {
                return true;
            }
        }
        return false;
    }
}
