/*
 * Counts the grid jobs of every cluster by status and stores the totals in four data sources,
 * which feed one line graph for each configured time interval. updateData asks the clusters
 * service for the clusters, then asks the all-jobs service for each cluster's jobs. It counts a
 * single job by its status text and a job array by its counter elements. The finally block writes
 * the four sums into the data sources even when a call fails part way. updateData(FetchData)
 * reloads the values from fetched data instead, and toHistoricalElem renders the graphs together
 * with the counts read back from the data sources.
 */
package com.ef.statistics.resources;

import com.ef.EFError;
import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.HashMap;
import java.util.Map;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A class that represents the collection of jobs of the grid clusters, counted by status
 */
public class Jobs
extends AbstractResource {

    /**
     * The four count fields hold the only copy of the current counts, because the count getters
     * read straight from these data sources.
     */
    private DataSource totalCountDs;
    private DataSource doneCountDs;
    private DataSource runningCountDs;
    private DataSource pendingCountDs;

    /**
     * Each suffix is joined to the resource name by createDsName, and updateData(FetchData) looks
     * up stored values by those joined names.
     */
    private static final String TOTAL_COUNT = "count";
    private static final String DONE_COUNT = "doneCount";
    private static final String RUNNING_COUNT = "runningCount";
    private static final String PENDING_COUNT = "pendingCount";

    /**
     * One chart color for each data source, in the same order as the suffixes above.
     */
    private static final String TOTAL_COUNT_COLOR = "FF0000";
    private static final String DONE_COUNT_COLOR = "33EE33";
    private static final String RUNNING_COUNT_COLOR = "0033FF";
    private static final String PENDING_COUNT_COLOR = "FFCC00";

    /**
     * Absolute path to the grid SDF, built once as EF_ROOT plus GRID_SDF_PATH and passed to every
     * execute call in updateData.
     */
    private final String gridSdf;

    /**
     * Path of the grid plugin SDF, relative to EF_ROOT
     */
    static final String GRID_SDF_PATH = "/plugins/grid/WEBAPP/lib/xml/com.raldanor.grid.xml";

    /**
     * Both service URIs also serve as prefixes in the warning and error log messages.
     */
    static final String ALL_JOBS_SERVICE_URI = "//com.raldanor.grid/list.all.jobs.data";

    static final String CLUSTERS_SERVICE_URI = "//com.raldanor.grid/list.clusters.data";

    /**
     * The data sources must be built before the graphs, because each graph is handed the data
     * source list as it stands at construction.
     */
    public Jobs(ScriptletEnvironment raldanor) {

        super(raldanor, "jobs");

        // Initialize the Grid SDF
        gridSdf = raldanor.getEnvironment().getProperty("EF_ROOT") + Jobs.GRID_SDF_PATH;

        // Initialize the data sources
        this.initializeDsList();

        // Initialize graphs
        this.initializeGraphList();
    }

    /**
     * All four data sources share the heartbeat read from the configuration. They are added in the
     * order total, done, running, pending, and that list is what every graph receives.
     */
    private void initializeDsList() {

        // All the known data sources
        totalCountDs = new DataSource(DataSource.createDsName(this.getName(), Jobs.TOTAL_COUNT), Jobs.TOTAL_COUNT_COLOR,
                Configuration.getHeartbeat(this.getRaldanor()).intValue());

        doneCountDs = new DataSource(DataSource.createDsName(this.getName(), Jobs.DONE_COUNT), Jobs.DONE_COUNT_COLOR,
                Configuration.getHeartbeat(this.getRaldanor()).intValue());

        runningCountDs = new DataSource(DataSource.createDsName(this.getName(), Jobs.RUNNING_COUNT),
                Jobs.RUNNING_COUNT_COLOR, Configuration.getHeartbeat(this.getRaldanor()).intValue());

        pendingCountDs = new DataSource(DataSource.createDsName(this.getName(), Jobs.PENDING_COUNT),
                Jobs.PENDING_COUNT_COLOR, Configuration.getHeartbeat(this.getRaldanor()).intValue());

        // Add the known data sources to the data source list
        this.getDsList().add(totalCountDs);
        this.getDsList().add(doneCountDs);
        this.getDsList().add(runningCountDs);
        this.getDsList().add(pendingCountDs);
    }

    private void initializeGraphList() {

        // One graph is built for each configured interval, and each graph shares the same data
        // source list. The Y grid uses integers because job counts are whole numbers.
        for (int timeInterval : Configuration.getGraphTimeIntervals(this.getRaldanor())) {
            Graph jobsGraph = new Graph(Utils.getStatisticsSpoolerPath(this.getRaldanor()),
                    this.getName(), this.getDsList(), this.getRaldanor(), timeInterval, Graph.GraphType.LINE);
            jobsGraph.setUseIntegerYGrid(true);
            this.getGraphList().add(jobsGraph);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ef.statistics.resources.AbstractResource#updateData()
     */
    @Override
    public void updateData() {

        this.getLog().debug("Updating Jobs data.");

        // The sums are kept in locals and written to the data sources only in the finally block,
        // so a failure part way still stores whatever was counted before it.
        int tmpCount = 0;
        int tmpDoneCount = 0;
        int tmpRunningCount = 0;
        int tmpPendingCount = 0;

        try {

            // One map serves every call: it is empty for the clusters call, and its three keys are
            // overwritten before each all-jobs call, so no cluster's values leak into the next
            // call.
            Map<String, Object> parameters = new HashMap<>();

            Element listClusters =
                    (Element) super.getRaldanor().execute(gridSdf, Jobs.CLUSTERS_SERVICE_URI, parameters);

            if (listClusters != null) {

                // Errors in the clusters reply are only logged, and any clusters in the same reply
                // are still processed.
                NodeList errors = listClusters.getElementsByTagName("ef:error");
                // item(0) being non-null is the emptiness check, and it is done before the loop so
                // that nothing is logged for a reply without errors.
                if (errors != null && errors.item(0) != null) {
                    for (int i = 0; i < errors.getLength(); i++) {
                        Element error = (Element) errors.item(i);
                        EFError efError = new EFError(error);
                        this.getLog().warn(
                                Jobs.CLUSTERS_SERVICE_URI + " fails, with errors (" + efError.toString() + ").");
                    }
                }

                NodeList clusters = listClusters.getElementsByTagName("grid:cluster");

                if (clusters != null && clusters.item(0) != null) {

                    for (int i = 0; i < clusters.getLength(); i++) {

                        Element cluster = (Element) clusters.item(i);

                        String clusterId = cluster.getAttribute("id");
                        String clusterType = cluster.getAttribute("type");

                        parameters.put("cluster", clusterId);
                        parameters.put("grid", clusterType);
                        parameters.put("maxResults", "-1");

                        try {

                            // Any exception from this call or from parsing its reply, including a
                            // failed cast, is caught once per cluster below, so the remaining
                            // clusters are still counted.
                            Element listAllJobsData =
                                    (Element) super.getRaldanor().execute(gridSdf, Jobs.ALL_JOBS_SERVICE_URI, parameters);

                            errors = listAllJobsData.getElementsByTagName("ef:error");

                            // A single error element in this reply skips every job of this
                            // cluster; none of them is counted.
                            if (errors != null && errors.item(0) != null) {

                                this.getLog().warn(
                                        Jobs.ALL_JOBS_SERVICE_URI + " fails for clusterId = " + clusterId
                                                + " and clusterType = " + clusterType);
                            } else {

                                NodeList jobs = listAllJobsData.getElementsByTagName("grid:job");

                                if (jobs != null) {

                                    for (int j = 0; j < jobs.getLength(); j++) {

                                        Element job = (Element) jobs.item(j);

                                        // if the job is array
                                        if ("true".equals(job.getAttribute("is-array"))) {

                                            // An array job counts only if it has a
                                            // grid:array-status element. Its tasks are then summed
                                            // from the grid:counter descendants, each holding a
                                            // number and a status in its grid attribute.
                                            NodeList statusElem = job.getElementsByTagName("grid:array-status");

                                            if (statusElem != null && statusElem.item(0) != null) {

                                                NodeList counterList = job.getElementsByTagName("grid:counter");

                                                if (counterList != null) {

                                                    for (int k = 0; k < counterList.getLength(); k++) {
                                                        Element counter = (Element) counterList.item(k);
                                                        Integer countNumber = 0;

                                                        try {
                                                            // Text that cannot be parsed leaves countNumber at
                                                            // 0, so that counter adds nothing and is only
                                                            // logged.
                                                            countNumber = Integer.valueOf(counter.getTextContent());
                                                        } catch (NumberFormatException e) {
                                                            this.getLog().debug(
                                                                    "Error converting the grid:counter content of the job-array with id ("
                                                                            + job.getAttribute("id") + ")");
                                                            this.getLog().error(
                                                                    "Error getting the status of job-array with id ("
                                                                            + job.getAttribute("id") + ")");

                                                        }

                                                        // A counter with any other status still adds to the
                                                        // total. For example, counters DONE=3, RUN=2 and
                                                        // EXIT=1 give done 3, running 2, pending 0 and total
                                                        // 6, and a zero count is skipped entirely.
                                                        if (counter != null && countNumber != 0) {

                                                            if ("DONE".equals(counter.getAttribute("grid"))) {
                                                                tmpDoneCount += countNumber;
                                                            }

                                                            else if ("RUN".equals(counter.getAttribute("grid"))) {
                                                                tmpRunningCount += countNumber;
                                                            }

                                                            else if ("PEND".equals(counter.getAttribute("grid"))) {
                                                                tmpPendingCount += countNumber;
                                                            }

                                                            tmpCount += countNumber;

                                                        }

                                                    }

                                                }

                                            }

                                        }

                                        // else if the job is a single Job
                                        else {

                                            // get the status of the job
                                            NodeList statusElem = job.getElementsByTagName("grid:status");

                                            // Only the first grid:status element of a single job
                                            // is read. A job without one is logged and is left out
                                            // of every count, the total included.
                                            if (statusElem != null && statusElem.item(0) != null
                                                    && statusElem.item(0).getTextContent() != null) {

                                                if (statusElem.item(0).getTextContent().equals("DONE")) {

                                                    tmpDoneCount++;
                                                }

                                                else if (statusElem.item(0).getTextContent().equals("RUN")) {

                                                    tmpRunningCount++;
                                                }

                                                else if (statusElem.item(0).getTextContent().equals("PEND")) {

                                                    tmpPendingCount++;
                                                }

                                                // Any status text other than DONE, RUN or PEND
                                                // counts only toward the total. For example,
                                                // statuses DONE, PEND and EXIT give done 1, running
                                                // 0, pending 1 and total 3.
                                                tmpCount++;

                                            } else {

                                                this.getLog().error(
                                                        "Error getting status of job with id ("
                                                                + job.getAttribute("id") + ")");
                                            }

                                        }

                                    }

                                }

                            }

                        } catch (Exception e) {

                            // The failure is logged per cluster, and the sums from earlier
                            // clusters are kept.
                            this.getLog().error(
                                    Jobs.ALL_JOBS_SERVICE_URI + " fails for clusterId = " + clusterId
                                            + " and clusterType = " + clusterType, e);
                        }

                    }
                }

            }
        } catch (Exception e) {

            // If the clusters call itself fails, the sums are still zero unless the failure came
            // after some clusters were counted, and the finally block writes whatever the sums
            // are.
            this.getLog().error(Jobs.CLUSTERS_SERVICE_URI + " fails.", e);

        } finally {

            // The finally block runs on both success and failure, so every update cycle leaves a
            // value in all four data sources.
            this.getLog().debug(
                    "count = " + tmpCount + ", donecount = " + tmpDoneCount + ", runningCount = " + tmpRunningCount
                            + ", pendingCount = " + tmpPendingCount);

            // Update data sources
            this.getTotalDs().setValue(tmpCount);
            this.getDoneDs().setValue(tmpDoneCount);
            this.getRunningDs().setValue(tmpRunningCount);
            this.getPendingDs().setValue(tmpPendingCount);

        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ef.statistics.resources.AbstractResource#updateData(org.rrd4j.core.FetchData)
     */
    @Override
    public void updateData(FetchData data) {

        try {

            // Each value is looked up by its data source name. If any lookup throws, the catch
            // block sets all four to -1, overwriting any values already set in this block.
            this.getTotalDs().setValue(Double.valueOf(retrieveValue(data, this.getTotalDs().getName())));
            this.getDoneDs().setValue(Double.valueOf(retrieveValue(data, this.getDoneDs().getName())));
            this.getRunningDs().setValue(Double.valueOf(retrieveValue(data, this.getRunningDs().getName())));
            this.getPendingDs().setValue(Double.valueOf(retrieveValue(data, this.getPendingDs().getName())));

        } catch (Exception e) {

            this.getLog().error("Cannot read data about jobs", e);
            // After this fallback, each count getter reports -1 until the next successful update.
            this.getTotalDs().setValue(-1);
            this.getDoneDs().setValue(-1);
            this.getRunningDs().setValue(-1);
            this.getPendingDs().setValue(-1);

        }

    }

    /**
     * Create the jobs view element with the historical graphs and the current counts
     */
    public Node toHistoricalElem(Document document) {

        // Create the parent view element
        Element viewElem = XmlUtils.createViewElem(document, "jobs");

        // Add historical graphs to the jobs view element
        for (Graph graph : this.getGraphList()) {
            // One graph element is added for each configured interval, in the order the graphs
            // were built.
            viewElem.appendChild(graph.toElem(document));
        }

        // Add a single data item for each value
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "jobs", "done", this.getDoneCount().toString()));
        // The data items follow the graphs in the order done, running, pending, total, and each
        // shows its data source value as converted by intValue.
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "jobs", "running", this.getRunningCount().toString()));
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "jobs", "pending", this.getPendingCount().toString()));
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "jobs", "total", this.getTotalCount().toString()));

        return viewElem;
    }

    /**
     * Reads the total back from its data source and narrows it with intValue, so a value set by
     * the fallback in updateData(FetchData) comes back as -1.
     */
    public Integer getTotalCount() {
        return getTotalDs().getValue().intValue();
    }

    public Integer getDoneCount() {
        return getDoneDs().getValue().intValue();
    }

    public Integer getRunningCount() {
        return getRunningDs().getValue().intValue();
    }

    public Integer getPendingCount() {
        return getPendingDs().getValue().intValue();
    }

    public DataSource getTotalDs() {
        return totalCountDs;
    }

    /**
     * 
     * @param totalDs The totalDs to set
     */
    public void setTotalDs(DataSource totalDs) {
        // Replaces only this field. The data source list filled in initializeDsList, which the
        // graphs were given, keeps the earlier object.
        this.totalCountDs = totalDs;
    }

    public DataSource getDoneDs() {
        return doneCountDs;
    }

    /**
     * 
     * @param doneDs The doneDs to set
     */
    public void setDoneDs(DataSource doneDs) {
        // As with setTotalDs, the data source list shared with the graphs still holds the earlier
        // done data source.
        this.doneCountDs = doneDs;
    }

    public DataSource getRunningDs() {
        return runningCountDs;
    }

    /**
     * 
     * @param runningDs The runningDs to set
     */
    public void setRunningDs(DataSource runningDs) {
        // Only the field changes; updateData and getRunningCount use the new object from now on.
        this.runningCountDs = runningDs;
    }

    public DataSource getPendingDs() {
        return pendingCountDs;
    }

    /**
     * 
     * @param pendingDs The pendingDs to set
     */
    public void setPendingDs(DataSource pendingDs) {
        // Only the field changes; updateData and getPendingCount use the new object from now on.
        this.pendingCountDs = pendingDs;
    }

}
