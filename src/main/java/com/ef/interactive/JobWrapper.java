/*
 * Turns a grid:job XML element into an immutable job record holding id, cluster, job manager (read
 * from the type attribute), status and execution host, and builds the composite key that names a
 * job. Jobs that have no element can be built through createExpiredJob or createUnknownJob, which
 * carry no execution host. getFullId and the static asFullId produce the same key, so a key built
 * from loose values matches one read from a parsed job.
 */
package com.ef.interactive;

import com.ef.EfUtils;
import com.ef.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class represents a job of a grid.
 */
class JobWrapper {

	static final String JOB_LIST_TAG = "grid:job-list";
	static final String JOB_TAG = "grid:job";
	private static final String JOB_ID_ATTR = "id";
	private static final String JOB_TYPE_ATTR = "type";
	private static final String JOB_CLUSTER_ATTR = "cluster";
	private static final String JOB_STATUS_TAG = "grid:status";
	private static final String JOB_STATUS_EF_ATTRIBUTE = "ef";
	private static final String JOB_EXECUTION_HOST_TAG = "grid:execution-host";

	private final String id;
	private final String cluster;
	private final String jobmanager;

	private final EfUtils.JobStatus status;
	private final String executionHost;


	public JobWrapper(Element jobElement) {
		// A job without a grid:status child is Unknown; otherwise the ef attribute of the first
		// such child is mapped through JobStatus.forName.
		final Element gridStatus = XMLUtils.getFirstElementByTagName(jobElement, JOB_STATUS_TAG);
		if (gridStatus == null) {
			status = EfUtils.JobStatus.Unknown;
		} else {
			status = EfUtils.JobStatus.forName(gridStatus.getAttribute(JOB_STATUS_EF_ATTRIBUTE));
		}
		// DOM getAttribute returns an empty string, not null, for a missing attribute, so these
		// three fields are never null for a parsed job, unlike for factory-built ones.
		id = jobElement.getAttribute(JOB_ID_ATTR);
		cluster = jobElement.getAttribute(JOB_CLUSTER_ATTR);
		jobmanager = jobElement.getAttribute(JOB_TYPE_ATTR);
		// Null when the job has no grid:execution-host child.
		executionHost = safeGetTextContent(XMLUtils.getFirstElementByTagName(jobElement, JOB_EXECUTION_HOST_TAG));
	}


	public static JobWrapper createExpiredJob(final String id, final String cluster, final String jobmanager) {
		return new JobWrapper(id, cluster, jobmanager, EfUtils.JobStatus.Expired, null);
	}

	public static JobWrapper createUnknownJob(final String id, final String cluster, final String jobmanager) {
		return new JobWrapper(id, cluster, jobmanager, EfUtils.JobStatus.Unknown, null);
	}


	/**
	 * Stores the values with no checks, so id, cluster and job manager may be null here.
	 */
	private JobWrapper(final String id, final String cluster, final String jobmanager, final EfUtils.JobStatus status, final String executionHost) {
		this.id = id;
		this.cluster = cluster;
		this.jobmanager = jobmanager;
		this.status = status;
		this.executionHost = executionHost;
	}


	String getId() {
		return id;
	}

	EfUtils.JobStatus getStatus() {
		return status;
	}

	String getExecutionHost() {
		return executionHost;
	}


	private static String safeGetTextContent(Node node) {
		return node==null?null:node.getTextContent();
	}


	public String getCluster() {
		return cluster;
	}


	public String getJobManager() {
		return jobmanager;
	}


	/**
	 * @return a key that uniquely identifies this object i.e. job id, cluster and job manager name.
	 */
	public String getFullId() {
		return asFullId(id, cluster, jobmanager);
	}


	/**
	 * @return the full id for a Job.
	 */
	public static String asFullId(String id, String cluster, String jobmanager) {
		// A void cluster or job manager becomes empty text, so null and empty give the same key,
		// while id is used as is; for example id 42, cluster c1 and no job manager give
		// [42]-[c1]-[].
		final String safeCluster = EfUtils.isVoid(cluster)?"":cluster;
		final String safeJobmanager = EfUtils.isVoid(jobmanager)?"":jobmanager;
		return "[" + id + "]-[" + safeCluster + "]-[" + safeJobmanager + "]";
	}
}
