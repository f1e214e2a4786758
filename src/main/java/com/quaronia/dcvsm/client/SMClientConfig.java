/*
 * Holds client credentials, an auth URL, a broker base URI and a TLS flag in a Lombok value class
 * whose fluent setters return the instance for chaining. Static helpers build per-cluster key
 * names by putting a cluster id into fixed templates.
 */
package com.quaronia.dcvsm.client;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true, chain = true)
public class SMClientConfig {

    /**
     * Each template has one %s slot for the cluster id, so cluster id prod gives
     * DCVSM_CLUSTER_prod_AUTH_ID.
     */
    private static final String AUTH_ID_FORMAT = "DCVSM_CLUSTER_%s_AUTH_ID";
    private static final String AUTH_PASSWORD_FORMAT = "DCVSM_CLUSTER_%s_AUTH_PASSWORD";
    private static final String AUTH_ENDPOINT_FORMAT = "DCVSM_CLUSTER_%s_AUTH_ENDPOINT";
    private static final String SM_ENDPOINT_FORMAT = "DCVSM_CLUSTER_%s_SESSION_MANAGER_ENDPOINT";
    private static final String NO_STRICT_TLS = "DCVSM_CLUSTER_%s_NO_STRICT_TLS";

    /**
     * String.format inserts the id unchanged, so a null id puts the literal text null into the
     * key.
     */
    public static String GetAuthIdString(String clusterId) {
        return String.format(AUTH_ID_FORMAT, clusterId);
    }

    public static String GetAuthPasswordString(String clusterId) {
        return String.format(AUTH_PASSWORD_FORMAT, clusterId);
    }

    public static String GetAuthEndpointString(String clusterId) {
        return String.format(AUTH_ENDPOINT_FORMAT, clusterId);
    }

    public static String GetSessionManagerEndpoint(String clusterId) {
        return String.format(SM_ENDPOINT_FORMAT, clusterId);
    }

    public static String GetNoStrictTLSString(String clusterId) {
        return String.format(NO_STRICT_TLS, clusterId);
    }

    private String ClientId;
    private String ClientPwd;
    private String AuthUrl;
    private String BrokerBaseUri;
    /**
     * This is the only primitive field, so it is false when unset while the String fields are
     * null.
     */
    private boolean useTLS;
}
