/*
 * Turns one ia:delegate-session element from a delegate's XML answer into an immutable session
 * record. It can also build a synthetic Closed or Error record when no element describes the
 * session. The id, cluster and delegate combine into a bracketed full id that serves as a cache
 * key, and asFullId is static so a key can be built for a lookup before any record exists.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.EfUtils.DelegateSessionStatus;
import com.ef.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DelegateSession {

    static final String DELEGATE_SESSION_LIST_TAG = "ia:delegate-session-list";

    /**
     * Matched against the child's qualified node name, ia: prefix included, when the session map
     * scans a list element.
     */
    static final String DELEGATE_SESSION_TAG = "ia:delegate-session";

    private static final String DELEGATE_SESSION_ID_ATTR = "id";

    private static final String DELEGATE_SESSION_TYPE_ATTR = "type";

    private static final String DELEGATE_SESSION_CLUSTER_ATTR = "cluster";

    private static final String DELEGATE_STATUS_TAG = "ia:status";

    private static final String DELEGATE_STATUS_EF_ATTR = "ef";

    private static final String DELEGATE_EXECUTION_HOST_TAG = "ia:execution-host";

    private final String id;

    private final String cluster;

    /**
     * Holds the element's type attribute; no attribute named delegate is read.
     */
    private final String delegate;

    private final DelegateSessionStatus status;

    private final String executionHost;

    public DelegateSession(Element delegateSessionElement) {
        Element delegateStatus = XMLUtils.getFirstElementByTagName(delegateSessionElement, DELEGATE_STATUS_TAG);
        // A missing ia:status child yields Error instead of leaving the status unset, so an
        // incomplete entry reads as a failed session.
        if (delegateStatus == null) {
            status = DelegateSessionStatus.Error;
        } else {
            status = DelegateSessionStatus.forName(delegateStatus.getAttribute(DELEGATE_STATUS_EF_ATTR));
        }
        // DOM getAttribute returns an empty string for an absent attribute, so id, type and
        // cluster are never null here, unlike executionHost.
        id = delegateSessionElement.getAttribute(DELEGATE_SESSION_ID_ATTR);
        delegate = delegateSessionElement.getAttribute(DELEGATE_SESSION_TYPE_ATTR);
        cluster = delegateSessionElement.getAttribute(DELEGATE_SESSION_CLUSTER_ATTR);
        executionHost = safeGetTextContent(XMLUtils.getFirstElementByTagName(delegateSessionElement, DELEGATE_EXECUTION_HOST_TAG));
    }

    public static DelegateSession createClosedDelegateSession(String id, String cluster, String delegate) {
        // Synthetic records carry no execution host, so status transitions driven by them receive
        // null.
        return new DelegateSession(id, cluster, delegate, DelegateSessionStatus.Closed, null);
    }

    public static DelegateSession createErrorDelegateSession(String id, String cluster, String delegate) {
        return new DelegateSession(id, cluster, delegate, DelegateSessionStatus.Error, null);
    }

    private DelegateSession(String id, String cluster, String delegate, DelegateSessionStatus status, String executionHost) {
        this.id = id;
        this.cluster = cluster;
        this.delegate = delegate;
        this.status = status;
        this.executionHost = executionHost;
    }

    public String getId() {
        return id;
    }

    public DelegateSessionStatus getStatus() {
        return status;
    }

    public String getExecutionHost() {
        return executionHost;
    }

    private static String safeGetTextContent(Node node) {
        return node == null ? null : node.getTextContent();
    }

    public String getCluster() {
        return cluster;
    }

    public String getDelegate() {
        return delegate;
    }

    public String getFullId() {
        return asFullId(id, cluster, delegate);
    }

    public static String asFullId(String id, String cluster, String delegate) {
        // A void cluster or delegate becomes an empty bracket, so records parsed with an empty
        // cluster attribute and lookups with a null cluster meet on one key, for example id 42,
        // cluster null, delegate lsf gives [42]-[]-[lsf].
        String safeCluster = EfUtils.isVoid(cluster) ? "" : cluster;
        String safeDelegate = EfUtils.isVoid(delegate) ? "" : delegate;
        return "[" + id + "]-[" + safeCluster + "]-[" + safeDelegate + ']';
    }
}
