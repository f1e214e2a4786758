/*
 * Hands every caller one shared provider. Its getters read the HTTP request and response from the
 * engine's MessageContext at the moment each getter is called, not when the provider is built.
 * That is why a single instance can serve every call.
 */
package com.raldanor.server.webservices;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

/**
 * Gives the provider of the current call's request and response: those of the SOAP message that
 * the web-service engine answers on this thread.
 */
public final class HttpServletRequestResponseProviderFactory {

    private static final HttpServletRequestResponseProviderFactory INSTANCE =
            new HttpServletRequestResponseProviderFactory();

    private final HttpServletRequestResponseProvider provider = new HttpServletRequestResponseProvider() {

        @Override
        public HttpServletRequest getRequest() {
            return (HttpServletRequest) property(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        }

        @Override
        public HttpServletResponse getResponse() {
            return (HttpServletResponse) property(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
        }

        private Object property(final String name) {
            final MessageContext context = MessageContext.getCurrentContext();
            // Outside a SOAP call there is no current context, so both getters return null.
            // RequestManager turns that null into a RaldaNorInternalException.
            return context == null ? null : context.getProperty(name);
        }
    };

    /**
     * Private, so that INSTANCE stays the only instance.
     */
    private HttpServletRequestResponseProviderFactory() {
    }

    public static HttpServletRequestResponseProviderFactory sharedInstance() {
        return INSTANCE;
    }

    public HttpServletRequestResponseProvider getRequestResponseProvider() {
        return provider;
    }
}
