package com.raldanor.server.webservices;

import com.raldanor.common.context.ContextUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Gives the provider of the current call's request and response: those of the thread's
 * execution context.
 */
public final class HttpServletRequestResponseProviderFactory {

    private static final HttpServletRequestResponseProviderFactory INSTANCE =
            new HttpServletRequestResponseProviderFactory();

    private final HttpServletRequestResponseProvider provider = new HttpServletRequestResponseProvider() {

        @Override
        public HttpServletRequest getRequest() {
            return ContextUtils.getContext().getRequest();
        }

        @Override
        public HttpServletResponse getResponse() {
            return ContextUtils.getContext().getResponse();
        }
    };

    private HttpServletRequestResponseProviderFactory() {
    }

    public static HttpServletRequestResponseProviderFactory sharedInstance() {
        return INSTANCE;
    }

    public HttpServletRequestResponseProvider getRequestResponseProvider() {
        return provider;
    }
}
