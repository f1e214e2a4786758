package com.ef;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * Builds the parameters of a service to run, and runs it. Each put returns the builder; the
 * ones "unless empty" skip a void value.
 */
public class ServiceParametersBuilder {

    /**
     * The parameter that has the service run in an existing spooler.
     */
    private static final String REUSE_SPOOLER = "EF_REUSE_SPOOLER";

    /**
     * The parameter that names the spooler whose metadata the service gets.
     */
    private static final String EXPORT_METADATA = "EF_EXPORT_METADATA";

    private final Map<String, String> parameters;
    private Node output;

    private ServiceParametersBuilder(final Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public static ServiceParametersBuilder newHashMap() {
        return new ServiceParametersBuilder(new HashMap<String, String>());
    }

    public ServiceParametersBuilder reuseSpooler(final String spoolerUri) {
        return putUnlessEmpty(REUSE_SPOOLER, spoolerUri);
    }

    public ServiceParametersBuilder exportMetadata(final String spoolerUri) {
        return put(EXPORT_METADATA, spoolerUri);
    }

    public ServiceParametersBuilder put(final String key, final String value) {
        this.parameters.put(key, value);
        return this;
    }

    public ServiceParametersBuilder put(final String prefix, final String key, final String value) {
        return put(prefix + key, value);
    }

    public ServiceParametersBuilder putUnlessEmpty(final String key, final String value) {
        return EfUtils.isVoid(value) ? this : put(key, value);
    }

    public ServiceParametersBuilder putUnlessEmpty(final String prefix, final String key, final String value) {
        return putUnlessEmpty(prefix + key, value);
    }

    public ServiceParametersBuilder putAll(final Map<String, String> values) {
        this.parameters.putAll(values);
        return this;
    }

    /**
     * Puts each of the keys that the environment sets, its name with the prefix before it.
     */
    public ServiceParametersBuilder forwardUnlessEmpty(final String prefix, final Properties env,
        final String... keys) {
        for (final String key : keys) {
            putUnlessEmpty(prefix, key, env.getProperty(key));
        }
        return this;
    }

    /**
     * Puts each property of the environment whose name starts with matchPrefix, its name with
     * addPrefix before it: "remote_x" gives "interactive_remote_x" for ("interactive_", "remote_").
     */
    public ServiceParametersBuilder forwardPrefix(final Properties env, final String addPrefix,
        final String matchPrefix) {
        for (final String key : env.stringPropertyNames()) {
            if (key.startsWith(matchPrefix)) {
                put(addPrefix, key, env.getProperty(key));
            }
        }
        return this;
    }

    /**
     * Puts each property of the environment whose name starts with the prefix, as it is.
     */
    public ServiceParametersBuilder forwardPrefix(final Properties env, final String prefix) {
        return forwardPrefix(env, "", prefix);
    }

    public ServiceParametersBuilder forwardAll(final Properties env) {
        return forwardPrefix(env, "");
    }

    /**
     * @return the parameters themselves, which the builder keeps using
     */
    public Map<String, String> build() {
        return this.parameters;
    }

    /**
     * Runs the (loaded) service with the parameters.
     *
     * @return its output
     */
    public Node execute(final ScriptletEnvironment raldanor, final String uri) {
        this.output = raldanor.execute(uri, this.parameters);
        return this.output;
    }

    /**
     * Runs the service that the SDF declares with the parameters.
     *
     * @return its output
     */
    public Node execute(final ScriptletEnvironment raldanor, final String sdf, final String uri) {
        this.output = raldanor.execute(sdf, uri, this.parameters);
        return this.output;
    }

    /**
     * @return true when the output of the last run holds an ef:error
     */
    public boolean hasError() {
        return getEFError() != null;
    }

    public EFError getEFError() {
        return EfUtils.getFirstEFError(this.output);
    }

    public Node getOutput() {
        return this.output;
    }
}
