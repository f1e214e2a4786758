package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.Properties;

/**
 * Base of the plug-ins' scriptlets: an SDF action creates one with its <code>raldanor</code> bean
 * and calls its <code>run</code>, whose form each scriptlet chooses. The service's properties are
 * those of the environment.
 */
public abstract class AbstractScriptlet {

    private final ScriptletEnvironment raldanor;

    public AbstractScriptlet(final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
    }

    protected ScriptletEnvironment raldanor() {
        return this.raldanor;
    }

    /**
     * @return the service's properties: its request parameters, its settings and the plug-in's
     */
    protected Properties environment() {
        return this.raldanor.getEnvironment();
    }

    /**
     * @return the property's value, or null when it is not set
     */
    protected String getProperty(final String key) {
        return environment().getProperty(key);
    }

    /**
     * @return the name of the user the service runs as
     */
    protected String getUser() {
        return getProperty("EF_USER");
    }

    /**
     * @return the URI of the service's spooler, or null when it has none
     */
    protected String getSpoolerUri() {
        return getProperty("EF_SPOOLER_URI");
    }
}
