/*
 * Binds each POST request and its response to the thread's context before handing them to the
 * subclass's post, and clears that context afterwards.
 */
package com.raldanor.server.upload;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that takes uploads through POST requests, each in an execution context of its request.
 */
public abstract class BaseUpload extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // Set before post, so any code it calls can reach the request through ContextUtils.
        ContextUtils.getContext().setRequest(req);
        ContextUtils.getContext().setResponse(resp);
        try {
            post(req, resp);
        } finally {
            // In finally so the context is cleared even when post throws, and a pooled thread does
            // not carry it into its next request.
            ContextUtils.clear();
        }
    }

    protected abstract void post(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException;

    protected Log log() {
        return LogFactory.getLog(getClass());
    }
}
