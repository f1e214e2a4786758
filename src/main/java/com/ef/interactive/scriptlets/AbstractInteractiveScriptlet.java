package com.ef.interactive.scriptlets;

import com.ef.AbstractScriptlet;
import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.EFErrorException;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

/**
 * Helper scriptlet for Interactive services.
 */
public abstract class AbstractInteractiveScriptlet extends AbstractScriptlet {

    /**
     * Create a new instance.
     * @param raldanor
     *            raldanor passed to the scriptlet
     */
    public AbstractInteractiveScriptlet(
        final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Get the interactive log.
     *
     * @return the interactive log
     */
    protected final Log getLog() {
        // Every interactive scriptlet writes to the log named "interactive", so one logger setting
        // covers all subclasses.
        return super.raldanor().getLog("interactive");
    }

    /**
     * Check for correct service access. Only raldanor access (through
     * call-service or execute) is allowed.
     * 
     * @throws EFErrorException
     *             On direct access
     */
    protected final void checkCallServiceAccess() throws EFErrorException {

        // The service is refused only when both request markers are void; either a call-service or
        // a web-service marker is enough to let it run.
        if (EfUtils.isVoid(getProperty("EF_CALLSERVICE_REQUEST"))
            && EfUtils.isVoid(getProperty("EF_WEBSERVICE_REQUEST"))) {

            getLog().error("Direct access to this service is not permitted."
                + " Only access via call-service/execute is allowed.");

            throw new EFErrorException("Forbidden",
                "Direct access to this service is not permitted.");
        }
    }

    /**
     * Get a required service parameter.
     * 
     * @param key
     *            Service parameter name
     * @return Service parameter value
     * @throws IllegalArgumentException
     *             if the parameter is missing
     */
    protected final String getRequiredProperty(final String key) {
        final String value = getProperty(key);
        // A void value is handled the same as an absent one, so callers only ever get a non-void
        // value back.
        if (EfUtils.isVoid(value)) {
            throw new IllegalArgumentException("Parameter (" + key
                + ") cannot be empty.");
        }
        return value;
    }
}
