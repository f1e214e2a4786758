package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.charts.AbstractChart;
import com.ef.statistics.charts.BarChart;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A class that represents the server heap memory. With this class it is possible to
 * obtain information about the used, free and total memory (in bytes).
 * A DataSource is used as data holder for the statistics on used memory on the server.
 * This class also provide methods to obtain an {@link Element} with a chart of the
 * current memory usage and one with the historical graphs.
 */
public class Memory
        extends AbstractResource {

    /**
     * The memory usage (free memory) on the server for the sampled time
     */
    private Long free;
    /**
     * The memory usage (total memory) on the server for the sampled time
     */
    private Long total;
    
    /**
     * Queried live by updateData and toElem. Only the OK status allows reading heap values.
     */
    private final ServerInfo serverInfo;
    /**
     * Only used memory is stored in a data source. Free and total live only in fields.
     */
    private DataSource usedDs;

    private static final String USED = "used";

    private static final String USED_MEMORY_COLOR = "FF0000";

    /**
     * Constructor for Memory class
     * 
     * @param raldanor The instance of the current RaldaNor environment
     * @param serverInfo The server information provider
     */
    public Memory(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
        super(raldanor, "memory");
        this.serverInfo = serverInfo;
        // Initialize data sources
        this.initializeDsList();

        // Initialize graphs
        this.initializeGraphList();
    }

    private void initializeDsList() {

        // The only data source that we need
        usedDs = new DataSource(DataSource.createDsName(
                this.getName(), USED), USED_MEMORY_COLOR, Configuration.getHeartbeat(this.getRaldanor()).intValue());

        // Add the known data sources to the data source list
        this.getDsList().add(usedDs);
    }

    private void initializeGraphList() {
        for (int timeInterval : Configuration.getGraphTimeIntervals(this.getRaldanor())) {
            // One graph per configured time interval, with its y axis labelled "Bytes".
            this.getGraphList().add(new Graph(Utils.getStatisticsSpoolerPath(this.getRaldanor()),
                    this.getGraphName(getUsedDs().getName()), this.getDsList(), this.getRaldanor(), timeInterval, Graph.GraphType.AREA,
                    "Bytes"));
        }
    }

    private String getGraphName(String dsName) {
        // Prefixing the host keeps graphs of different servers apart. Host "node1" gives "node1_"
        // followed by the data source name.
        return getServerInfo().getHost() + "_" + dsName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ef.statistics.resources.AbstractResource#updateData()
     */
    @Override
    public void updateData() {

        this.getLog().debug("Updating Memory data.");
        if (checkServerinfoStatus()) {
            // Get memory data
            final long used = getServerInfo().getHeapUsed();
            // Total is the committed heap, not the physical memory. Committed 512 MiB with 200 MiB
            // used gives free 312 MiB.
            total = getServerInfo().getHeapCommitted();
            free = total - used;

            // Update data source
            usedDs.setValue(Long.valueOf(used));

            this.getLog().debug("Updating data with the following information: freeMem ("
                    + free + "), totalMem (" + total + ")");
        } else {
            // usedDs, total and free all keep their previous values.
            getLog().warn("Server " + serverInfo.getHost() + " is unavailable.");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ef.statistics.resources.AbstractResource#updateData(org.rrd4j.core.FetchData)
     */
    @Override
    public void updateData(FetchData data) {

        // Gather the data source values
        double[] values = data.getValues(usedDs.getName());

        // If there is no data available, set the used value to 0 and report
        // the total physical memory as free
        if (Utils.isEmpty(values)) {
            // Only emptiness of the fetched series matters, and its values are never copied into
            // usedDs. With no data, used is 0 and free equals the physical memory size, not a heap
            // figure.
            usedDs.setValue(0);
            total = getServerInfo().getTotalPhysicalMemorySize();
            free = total;
        } else {
            // We have data available, so refresh the values from the server
            this.updateData();
        }

    }

    /**
     * Create the memory view element with the historical graphs
     */
    public Node toHistoricalElem(Document document) {

        // Create the parent view element
        Element viewElem = XmlUtils.createViewElem(document, this.getName());

        // Add historical graphs to the memory view element
        for (Graph graph : this.getGraphList()) {
            viewElem.appendChild(graph.toElem(document));
        }

        return viewElem;
    }

    /**
     * Getter method for field free
     * 
     * @return The amount of free memory
     */
    public Long getFree() {
        return free;
    }

    /**
     * Getter method for field total
     * 
     * @return The total amount of memory
     */
    public Long getTotal() {
        return total;
    }
    

    /**
     * Getter method for the used memory
     * 
     * @return The amount of used memory
     */
    public Long getUsed() {
        // Read from the data source, unlike free and total, which are fields. The value is
        // truncated to a whole number of bytes.
        return usedDs.getValue().longValue();
    }

    /**
     * Setter method for field free
     * 
     * @param freeMemory The amount of currently available memory
     */
    public void setFree(Long freeMemory) {
        this.free = freeMemory;
    }

    /**
     * Setter method for field total
     * 
     * @param totalMemory The total amount of memory
     */
    public void setTotal(Long totalMemory) {
        this.total = totalMemory;
    }

    /**
     * 
     * @param usedDs The usedDs to set
     */
    public void setUsedDs(DataSource usedDs) {
        this.usedDs = usedDs;
    }

    /**
     * 
     * @return The used memory data source
     */
    public DataSource getUsedDs() {
        return usedDs;
    }

    private ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * The status is checked live at render time. When it is not OK, a warning replaces the chart.
     */
    public Node toElem(Document document) {

        // Create the parent ViewElem
        Element viewElem = XmlUtils.createViewElem(document, this.getName());

        // The chart reads free and total, so an update must have set them before this runs.
        if (checkServerinfoStatus()) {
            viewElem.appendChild(createChartElement(document));
        } else {
            viewElem.appendChild(XmlUtils.createWarningElem(document, "Server Unavailable"));
        }

        return viewElem;
    }

    /**
     * @return true if the server info status is OK
     */
    private boolean checkServerinfoStatus() {
        // Status is an enum, so identity comparison is enough.
        return ServerInfo.Status.OK == serverInfo.getStatus();
    }

    /**
     * @param doc The document used to create the element
     * @return The chart element showing used and free memory
     */
    private Element createChartElement(Document doc) {
        // Create the category chart
        String[] seriesNames = new String[2];
        seriesNames[0] = "Used: " + Utils.humanReadableByteCount(getUsed(), true, true);
        seriesNames[1] = "Free: " + Utils.humanReadableByteCount(getFree(), true, true);

        // The two stacked bars add up to used + free, which equals total after a normal update.
        String[] seriesValues = {
                getUsed().toString(),
                getFree().toString()
        };
        // Colours pair with seriesNames and seriesValues by index. Free memory always uses a fixed
        // green.
        String[] colors = {
                getUsedDs().getChartColorStr(),
                "33ee33"
        };

        BarChart chart = new BarChart(this.getName(), BarChart.BarsPosition.STACKED,
                seriesValues, seriesNames, colors, this.getRaldanor());
        // The value axis interval label is derived from total.
        chart.setValLabelsInterval(Utils.humanReadableByteCount(getTotal(), true, false));
        chart.setLegendPosition(AbstractChart.LegendPosition.LEFT);

        // The chart is wrapped in an ef:chart element in the RaldaNor namespace.
        Element chartElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:chart");
        chartElem.appendChild(chart.toXmlElement(doc));

        return chartElem;
    }
    
}
