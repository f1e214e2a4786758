package com.ef.interactive.remotes;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;

import java.util.Map;
import java.util.Properties;

/**
 * Generic remote. It copies remote params by prefix and writes session metadata. The credential
 * hooks do nothing unless overridden, as DCV2 does.
 */
public class Remote {

    public static final String INTERACTIVE_SESSION_REMOTE = "INTERACTIVE_SESSION_REMOTE";

    private final ScriptletEnvironment raldanor;
    private final String id;

    private Remote() {
        this.raldanor = null;
        this.id = null;
    }

    /**
     * Creates a new Remote instance based on the current environment.
     *
     * @param id the remote identifier.
     * @param raldanor the environment.
     */
    protected Remote(final String id, final ScriptletEnvironment raldanor) {
        this.raldanor = raldanor;
        this.id = id;
    }

    /**
     * Creates a new Remote instance based on the current environment and an
     * existing session.
     *
     * @param session the session.
     * @param raldanor the environment.
     */
    private Remote(final SpoolerDetails session, final ScriptletEnvironment raldanor) {
        // The id comes from the session's INTERACTIVE_SESSION_REMOTE metadata.
        this(session.getMetadata(INTERACTIVE_SESSION_REMOTE), raldanor);
    }

    public String getId() {
        return id;
    }

    /**
     * Extracts all remote-specific parameters from the environment. It
     * only looks for parameters with specific prefixes, namely the remote
     * defaults, the remote profile and `remote_#name_*`.
     * The collection is then populated with the following parameters:
     * `interactive_remote_#name_KEY`.
     *
     * @param params the parameters collections.
     */
    public void addSubmissionParamsTo(Map<String, String> params) {
        // First look for remote defaults and profile configurations.
        addByPrefix(params, "INTERACTIVE_DEFAULT_" + id.toUpperCase() + "_");
        // Later calls overwrite the same key, so run-time values win over profile values, which
        // win over defaults. Example: INTERACTIVE_DEFAULT_DCV2_QUALITY and remote_dcv2_quality
        // both map to key "quality".
        addByPrefix(params, "INTERACTIVE_PROFILE_" + id.toUpperCase() + "_");

        // Then look for run-time configurations.
        addByPrefix(params, "remote_" + id + "_");
    }

    /**
     * Adds credential parameters.
     * <br>
     * Does nothing by default.
     *
     * @param params the parameters collections.
     */
    public void addCredentialsParamsTo(Map<String, String> params) {
    }

    private void addByPrefix(Map<String, String> params, String prefix) {
        final Properties env = raldanor.getEnvironment();
        // stringPropertyNames also includes keys taken from the Properties defaults.
        for (String nameWithPrefix : env.stringPropertyNames()) {
            if (nameWithPrefix.startsWith(prefix)) {
                final String name = convertToSubmitSyntax(prefix, nameWithPrefix);
                final String value = env.getProperty(nameWithPrefix);
                addParam(params, name, value);
            }
        }
    }

    /**
     * Strip off the prefix from the given key, then convert all characters in
     * lowercase and replace dashes with underscores.
     */
    private static String convertToSubmitSyntax(String prefix, String nameWithPrefix) {
        // Example: prefix "remote_dcv2_" and name "remote_dcv2_Max-FPS" give "max_fps".
        return nameWithPrefix.substring(prefix.length())
                .toLowerCase()
                .replaceAll("-", "_");
    }

    final void addParam(Map<String, String> params, String key, String value) {
        // A null value is skipped and leaves any existing entry in place. An empty string is
        // written.
        if (value != null) {
            // Example: id "dcv2" and key "auth" give "interactive_remote_dcv2_auth".
            params.put("interactive_remote_" + id + "_" + key, value);
        }
    }

    /**
     * Adds metadata to the given session.
     *
     * @param session the session.
     */
    public void addMetadataTo(final SpoolerDetails session) {
        // Subclasses may replace this value after calling super, as DCV2 does.
        addGlobalMetadata(session, "shareable", String.valueOf(true));
        addCredentialsMetadataTo(session);
    }

    public void addCredentialsMetadataTo(final SpoolerDetails session) {

    }

    void addRemoteMetadata(final SpoolerDetails session, final String name, final String value) {
        addRemoteMetadata(session, name, value, null);
    }

    void addRemoteMetadata(final SpoolerDetails session, final String name, final String value, final String restrictVisibilityTo) {
        // Null values are never written, so a missing value cannot overwrite earlier metadata.
        if (value != null) {
            session.setMetadata(buildRemoteMetadataName(name), value, restrictVisibilityTo);
        }
    }

    void removeRemoteMetadata(final SpoolerDetails session, final String name) {
        session.removeMetadata(buildRemoteMetadataName(name));
    }

    String getRemoteMetadata(final SpoolerDetails session, final String name) {
        return session.getMetadata(buildRemoteMetadataName(name));
    }

    String buildRemoteMetadataName(final String name) {
        // Example: id "dcv2" and name "owner_password" give
        // "INTERACTIVE_SESSION_DCV2_OWNER_PASSWORD". The whole result is uppercased.
        return ("INTERACTIVE_SESSION_" + getId() + "_" + name).toUpperCase();
    }

    void addGlobalMetadata(final SpoolerDetails session, final String name, final String value) {
        if (value != null) {
            session.setMetadata(buildGlobalMetadataName(name), value);
        }
    }

    String buildGlobalMetadataName(final String name) {
        // Example: "shareable" gives "INTERACTIVE_SESSION_SHAREABLE". No remote id is included, so
        // the name is the same for every remote.
        return ("INTERACTIVE_SESSION_" + name).toUpperCase();
    }

    final String getProperty(final String key) {
        return raldanor.getEnvironment().getProperty(key);
    }

    final String getProperty(final String key, final String defaultValue) {
        return raldanor.getEnvironment().getProperty(key, defaultValue);
    }

    /**
     * Gets the default remote manager for the given remote identifier.
     *
     * @param remoteName the remote identifier.
     * @param os is the OS of the booster.
     * @param scriptletEnvironment the environment.
     * @return a valid remote manager.
     */
    public static Remote getRemote(String remoteName, String os, ScriptletEnvironment scriptletEnvironment) {
        final Remote remote;
        // Any OS other than "windows" (case-insensitive), including null, gets the Linux variant.
        // Unknown remote names get the generic Remote.
        switch (remoteName) {
            case "dcv2":
                // Check os type
                if (os != null && os.equalsIgnoreCase("windows")) {
                    remote = new DCV2Windows(scriptletEnvironment);
                } else {
                    remote = new DCV2Linux(scriptletEnvironment);
                }
                break;
            default:
                remote = new Remote(remoteName, scriptletEnvironment);
                break;
        }
        return remote;
    }

    /**
     * Gets the default remote manager for the given session.
     *
     * @param session the session.
     * @param scriptletEnvironment the environment.
     * @return a valid remote manager.
     */
    public static Remote getRemote(SpoolerDetails session, ScriptletEnvironment scriptletEnvironment) {
        // Same OS rule as above. The session must carry a remote id under
        // INTERACTIVE_SESSION_REMOTE.
        final String os = session.getMetadata("INTERACTIVE_SESSION_OS");
        final Remote remote;
        final String remoteId = session.getMetadata(INTERACTIVE_SESSION_REMOTE);
        switch (remoteId) {
            case "dcv2":
                // Check os type
                if (os != null && os.equalsIgnoreCase("windows")) {
                    remote = new DCV2Windows(session, scriptletEnvironment);
                } else {
                    remote = new DCV2Linux(session, scriptletEnvironment);
                }
                break;
            default:
                // Goes through the private session constructor, which reads the same id again from
                // the metadata.
                remote = new Remote(session, scriptletEnvironment);
                break;
        }
        return remote;
    }

    protected Log getLog() {
        return raldanor.getLog("interactive");
    }

    /**
     * Updates the credentials of the given session; the base remote has no
     * credentials to update.
     *
     * @param session the session.
     * @return true if the credentials are updated.
     */
    public boolean updateCredentials(SpoolerDetails session) {
        // Do nothing
        return false;
    }

    /**
     * DCV2 overrides both this and updateCredentials to return true.
     */
    public boolean supportsUpdateCredentials() {
        return false;
    }

    @Override
    public String toString() {
        return String.format("Remote ( id(%s) )", getId());
    }

}
