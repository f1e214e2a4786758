/*
 * Tracks spooler statistics on top of the file-system resource: besides the inherited data sources
 * it adds one counting data spoolers and one counting session spoolers that are not closed. Each
 * update pass refreshes the parent data, then sets both counts from repository metadata queries,
 * with a failed query giving zero. For each configured time interval one area graph is built per
 * count. The two view builders pick their graphs by data-source name and attach the latest count
 * as XML.
 */
package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Spoolers extends FileSystem {
    private DataSource totalCountDs;
    private DataSource sessionsCountDs;
    
    private static final String TOTAL_COUNT = "count";
    private static final String SESSIONS_COUNT = "sessionsCount";
    private static final String TOTAL_COUNT_COLOR = "9933CC";
    private static final String SESSIONS_COUNT_COLOR = "FFCC00";
    private static final String USED_SIZE_COLOR = SESSIONS_COUNT_COLOR;
    
    public Spoolers(ScriptletEnvironment raldanor, String spoolersDirPath) {
        super(raldanor, spoolersDirPath, "spoolers");
    }

    @Override
    void initializeDsList() {
        super.initializeDsList();
        // Both names are built from the resource name, and the graphs and views below match on
        // them; both data sources use the configured heartbeat.
        totalCountDs = new DataSource(DataSource.createDsName(getName(), TOTAL_COUNT), TOTAL_COUNT_COLOR, Configuration.getHeartbeat(getRaldanor()));
        sessionsCountDs = new DataSource(DataSource.createDsName(getName(), SESSIONS_COUNT), SESSIONS_COUNT_COLOR, Configuration.getHeartbeat(getRaldanor()));
        // Appending to the inherited list is what puts these values into the same sample as the
        // parent's data sources.
        getDsList().add(totalCountDs);
        getDsList().add(sessionsCountDs);
        // The used-size series inherited from the parent is recolored to the session-count color.
        getUsedSizeDs().setChartColor(USED_SIZE_COLOR);
    }

    @Override
    void initializeGraphList() {
        // Parent graphs come first in the list and the count graphs follow; each loop adds one
        // graph per interval, so three intervals give six new graphs.
        super.initializeGraphList();
        // Add new rrd graph for each time interval:      
        ArrayList<DataSource> countGraphDsList = new ArrayList<>();
        countGraphDsList.add(getTotalCountDs());
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            // The graph is named after the total-count data source, which is how
            // toHistoricalSpoolNoElem selects it later; the integer grid suits whole counts.
            Graph countGraph = new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getTotalCountDs().getName(), countGraphDsList, getRaldanor(), timeInterval, Graph.GraphType.AREA);
            countGraph.setUseIntegerYGrid(true);
            getGraphList().add(countGraph);
        }
        ArrayList<DataSource> sessionCountGraphDsList = new ArrayList<>();
        sessionCountGraphDsList.add(getSessionsCountDs());
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            Graph sessionGraph = new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getSessionsCountDs().getName(), sessionCountGraphDsList, getRaldanor(), timeInterval, Graph.GraphType.AREA);
            sessionGraph.setUseIntegerYGrid(true);
            getGraphList().add(sessionGraph);
        }
    }

    @Override
    public void updateData() {
        getLog().debug("Updating Spoolers data.");
        // The parent data is refreshed before the two counts are set.
        super.updateData();
        getTotalCountDs().setValue(getDataSpoolersNo());
        getSessionsCountDs().setValue(getSessionSpoolersNo());
    }
    
    private Integer getDataSpoolersNo() {
        final String query = "metadata.EF_SPOOLER_TYPE = \"data\" ";
        final String objectType = "data";
        List<SpoolerDetails> sessionList = new ArrayList<>();
        try {
            // If the query throws, the empty list stays, so the count becomes 0 and the error is
            // only logged.
            sessionList = getRaldanor().queryAllSpoolers(query, objectType);
        }
        catch (Exception e) {
            getLog().error("Unable to perform metadata query. Data Spooler number set to 0.", e);
        }
        return sessionList.size();
    }
    
    private Integer getSessionSpoolersNo() {
        // Only session spoolers whose status is not Closed are counted.
        final String query = "metadata.EF_SPOOLER_TYPE = \"session\" and metadata.INTERACTIVE_SESSION_STATUS != \"Closed\"";
        final String objectType = "session";
        List<SpoolerDetails> sessionList = new ArrayList<>();
        try {
            sessionList = getRaldanor().queryAllSpoolers(query, objectType);
        }
        catch (Exception e) {
            getLog().error("Unable to perform metadata query. Session spooler number set to 0.", e);
        }
        return sessionList.size();
    }
    
    public Node toHistoricalSpoolNoElem(Document document) {
        Element viewElem = XmlUtils.createViewElem(document, "spoolers-no");
        for(Graph graph : getGraphList()) {
            // Only graphs named after the total-count data source are kept, which skips the parent
            // graphs and the session graphs.
            if (getTotalCountDs().getName().equals(graph.getName())) {
                viewElem.appendChild(graph.toElem(document));
            }
        }
        // The current count, truncated to an integer by getCount, is appended after the graphs.
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "number", "", getCount().toString()));
        return viewElem;
    }
    
    public Node toHistoricalSessionSpoolNoElem(Document document) {
        Element viewElem = XmlUtils.createViewElem(document, "interactive-spoolers-no");
        for(Graph graph : getGraphList()) {
            // Matching on the session data-source name keeps only the graphs built in the second
            // loop of initializeGraphList.
            if (getSessionsCountDs().getName().equals(graph.getName())) {
                viewElem.appendChild(graph.toElem(document));
            }
        }
        viewElem.appendChild(XmlUtils.createDataItemElem(document, "number", "", getSessionsCount().toString()));
        return viewElem;
    }
    
    public Integer getSessionsCount() {
        // intValue drops any fraction of the stored value, so 4.0 becomes 4.
        return getSessionsCountDs().getValue().intValue();
    }
    
    public Integer getCount() {
        return getTotalCountDs().getValue().intValue();
    }

    public DataSource getTotalCountDs() {
        return totalCountDs;
    }

    /**
     * Replacing the field does not replace the instance already added to the data-source list or
     * to graphs built from it.
     */
    public void setTotalCountDs(DataSource totalCountDs) {
        this.totalCountDs = totalCountDs;
    }

    public DataSource getSessionsCountDs() {
        return sessionsCountDs;
    }

    public void setSessionsCountDs(DataSource sessionsCountDs) {
        this.sessionsCountDs = sessionsCountDs;
    }
}
