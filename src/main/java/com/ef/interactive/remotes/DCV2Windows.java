package com.ef.interactive.remotes;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.util.HashMap;
import java.util.Map;

/**
 * Windows variant. Interactive "auto" becomes DCV "dcv" auth, and only "auto" generates passwords.
 */
public class DCV2Windows extends DCV2 {

    private static final String DEFAULT_DCV2_WINDOWS_AUTH = "auto";

     /**
     * Creates a new DCV2Windows instance based on the current environment.
     *
     * @param raldanor the environment.
     */
    public DCV2Windows(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

     /**
     * Creates a new DCV2Windows instance based on the current environment and an
     * existing session.
     *
     * @param session the session.
     * @param raldanor the environment.
     */
    public DCV2Windows(final SpoolerDetails session, final ScriptletEnvironment raldanor) {
        super(session, raldanor);
    }

    @Override
    String findAuth() {
        // Run-time parameter first, then the Windows default configuration
        String auth = getProperty(DCV2_AUTH_PARAM, getProperty("INTERACTIVE_DEFAULT_DCV2_WINDOWS_AUTH"));
        // Properties.getProperty returns the configured default only when the run-time key is
        // absent. The fixed "auto" covers a void result.
        if (EfUtils.isVoid(auth)) {
            auth = DEFAULT_DCV2_WINDOWS_AUTH;
        }
        // Lowercased so that "AUTO" matches the lowercase cases in convertToDcvAuth and
        // generateCredentials.
        return auth.toLowerCase();
    }

    @Override
    DCVAuthType convertToDcvAuth(String auth) {
        // The supported interactive auths are (none, auto, system); "auto" maps to the "dcv" auth.
        final DCVAuthType dcvAuth;
        // Matching is case-sensitive, so the value must already be lowercase, as findAuth returns
        // it. "dcv" itself is not accepted as input.
        switch (auth) {
            case "none":
                dcvAuth = DCVAuthType.none;
                break;
            case "auto":
                dcvAuth = DCVAuthType.dcv;
                break;
            case "system":
                dcvAuth = DCVAuthType.system;
                break;
            default:
                getLog().error("Unsupported authentication method: " + auth);
                throw new IllegalArgumentException(String.format("Invalid value (%s) for (%s).", auth, DCV2_AUTH_PARAM));
        }

        getLog().debug(String.format("Converting (%s) interactive auth to (%s) dcv2 auth", auth, dcvAuth.toString()));

        return dcvAuth;
    }

    @Override
    Map<String, String> generateCredentials(final SpoolerDetails session) {
        // Generates the owner password and the guests credentials according to
        // the current auth.
        final Map<String, String> credentials = new HashMap<>();

        final String ownerPasswd;
        // Flag telling whether guests get a generated password
        final boolean generateGuestsPassword;
        // With "none" or "system" the owner password stays null. Guests still get entries, with an
        // empty password field.
        switch (getAuth()) {
            case "none":
                getLog().debug("Using (none) auth: not using password.");
                ownerPasswd = null;
                generateGuestsPassword = false;
                break;
            case "system":
                getLog().debug("Using (system) auth: not using password.");
                ownerPasswd = null;
                generateGuestsPassword = false;
                break;
            case "auto":
                getLog().debug("Using (auto) auth: creating passwords.");
                ownerPasswd = encodeBase64(RandomStringGenerator.get());
                generateGuestsPassword = true;
                break;
            default:
                getLog().error("Unsupported authentication method: " + getAuth());
                throw new IllegalArgumentException(String.format("Invalid value (%s) for (%s).", getAuth(), DCV2_AUTH_PARAM));
        }
        credentials.put(OWNER_PASSWD_KEY, ownerPasswd);
        credentials.putAll(generateGuestsCredentials(session, generateGuestsPassword));

        return credentials;
    }
}
