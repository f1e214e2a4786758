package com.raldanor.server.upload;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A step of the upload protocol, named by the request's "action" parameter, run for the
 * {@link UploadController} that took the request. The protocol's steps come with the upload
 * itself; until then every request names an unknown step.
 */
abstract class UploadAction {

    private static final Map<String, Supplier<UploadAction>> ACTIONS = new HashMap<String, Supplier<UploadAction>>();

    private UploadController controller;

    static UploadAction actionFor(final HttpServletRequest req) {
        final Supplier<UploadAction> action = ACTIONS.get(req.getParameter("action"));
        if (action == null) {
            throw new IllegalArgumentException("Unknown upload action (" + req.getParameter("action") + ")");
        }
        return action.get();
    }

    UploadAction use(final UploadController controller) {
        this.controller = controller;
        return this;
    }

    protected UploadController controller() {
        return controller;
    }

    abstract void post(HttpServletRequest req, HttpServletResponse resp) throws Exception;
}
