/*
 * Finds the matching services under an agent element and runs every embed inside them through the
 * portal, with the embed's options as the only request parameters. Each answer takes the embed's
 * place. run builds the parameters and the request wrapper; expandServiceEmbeds swaps in the
 * output content, or the whole answer node when it is not an output.
 */
package com.raldanor.server;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.utils.OutputUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Expands the embeds of the services that an SDF's agent declares, for web-service callers. An
 * embed, &lt;ef:embed uri="//agent/service"&gt; with &lt;ef:with-option id="name"&gt;value&lt;/ef:with-option&gt;
 * children, stands for what that service answers when run with those parameters in the request of
 * the execution context: the content of its ef:output, or its error.
 */
public final class EmbedExpander {

    /**
     * Static methods only.
     */
    private EmbedExpander() {
    }

    /**
     * @param agent the ef:agent of the SDF document
     * @param serviceID the service whose embeds are expanded: its id or its URI
     */
    public static void expandServiceEmbeds(final Element agent, final String serviceID) {
        final NodeList services = agent.getElementsByTagName("ef:service");
        for (int i = 0; i < services.getLength(); i++) {
            final Element service = (Element) services.item(i);
            final String id = service.getAttribute("id");
            // A service matches by bare id or by //agentId/id; for agent a and service s, both s
            // and //a/s match.
            if (id.equals(serviceID) || ("//" + agent.getAttribute("id") + "/" + id).equals(serviceID)) {
                final NodeList embeds = service.getElementsByTagName("ef:embed");
                // The list from getElementsByTagName is live and shrinks as embeds are replaced,
                // so the embeds are copied first.
                final List<Element> found = new ArrayList<Element>();
                for (int j = 0; j < embeds.getLength(); j++) {
                    found.add((Element) embeds.item(j));
                }
                for (final Element embed : found) {
                    final Node result = OutputUtils.getResultChildNode(run(embed));
                    final Node content = "output".equals(result.getLocalName())
                            ? OutputUtils.getOutputContentNode(result) : result;
                    // The answer belongs to another document, so it is deep-imported before it
                    // takes the embed's place among its siblings.
                    embed.getParentNode().replaceChild(embed.getOwnerDocument().importNode(content, true), embed);
                }
            }
        }
    }

    private static Node run(final Element embed) {
        final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        final NodeList options = embed.getElementsByTagName("ef:with-option");
        for (int i = 0; i < options.getLength(); i++) {
            final Element option = (Element) options.item(i);
            // Each option becomes a single-valued parameter; a repeated id keeps the last value,
            // at the first occurrence's position.
            parameters.put(option.getAttribute("id"), new String[] {option.getTextContent()});
        }
        final ExecutionContext context = ContextUtils.getContext();
        // The wrapper hides the original request's parameters but passes through everything else
        // of it, such as headers and session.
        return Utils.locate(RaldaNor.class).process(embed.getAttribute("uri"),
                new HttpServletRequestWrapper(context.getRequest()) {

                    @Override
                    public String getParameter(final String name) {
                        final String[] values = parameters.get(name);
                        // Absent names give null, as a servlet request does.
                        return values == null ? null : values[0];
                    }

                    @Override
                    public String[] getParameterValues(final String name) {
                        return parameters.get(name);
                    }

                    @Override
                    public Enumeration<String> getParameterNames() {
                        return Collections.enumeration(parameters.keySet());
                    }

                    @Override
                    public Map<String, String[]> getParameterMap() {
                        return parameters;
                    }
                }, context.getResponse(), true);
    }
}
