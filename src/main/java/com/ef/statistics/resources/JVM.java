package com.ef.statistics.resources;

import com.ef.statistics.XmlUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.strategy.scriptlet.ServerInfo;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * @class A class that represents a single JVM. With this class it is possible to
 * retrieve information about the JVM such as uptime and start time.
 * This class also provide a method to obtain an {@link Element} that contains all
 * the JVM information in order to display the data for which this class was built.
 */
public class JVM extends AbstractResource {

    /**
     * The server uptime (the time elapsed from the last server startup) in milliseconds
     */
    private Long upTime;
    /**
     * The time at which the server was started (expressed as a long value of
     * milliseconds)
     */
    private Long startTime;
    
    /**
     * Queried on every update and every render. Uptime and start time are read only while its
     * status is OK.
     */
    private final ServerInfo serverInfo;

    /**
     * Constructor for JVM class
     * @param raldanor The instance of the current RaldaNor environment
     * @param serverInfo The server information provider
     */
    public JVM(ScriptletEnvironment raldanor, ServerInfo serverInfo) {
        super(raldanor, "jvm");
        this.serverInfo = serverInfo;
    }

    /**
     * @see com.ef.statistics.resources.AbstractResource#updateData()
     */
    @Override
    public void updateData() {
        
        getLog().debug("Updating JVM data.");
            
        // Get server data
        if (checkServerinfoStatus()) {
            // Both values are read only when the server reports OK. Otherwise the fields keep
            // their previous values, and they stay null until the first successful update.
            upTime = getServerInfo().getUptime();
            startTime = getServerInfo().getStartTime();            
            getLog().debug("Updating data with the following information: uptime (" + upTime + "), startTime (" + startTime + ")");
        } else {
            getLog().warn("Server " + serverInfo.getHost() + " is unavailable.");
        }

    }

    /**
     * @see com.ef.statistics.resources.AbstractResource#updateData(org.rrd4j.core.FetchData)
     */
    @Override
    public void updateData(FetchData data) {
        // The fetched data is never read. JVM keeps no data sources, so its values always come
        // live from the server.
        this.updateData();
    }

    /**
     * Create the view element holding the JVM start time and uptime
     */
    public Node toElem(Document doc) {

        // Empty defaults mean both data items are always emitted, even when the server is not OK.
        String startTime = "";
        String upTime = "";

        // The status is read again here, so it can differ from the one seen by the last
        // updateData. Both fields stay empty until an earlier update has set them.
        if (checkServerinfoStatus() && this.getStartTime() != null && this.getUpTime() != null) {
            // SimpleDateFormat holds mutable state, so a new one is built per call. XXX prints the
            // zone offset, such as +02:00, or Z for UTC.
            DateFormat tmpDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.getDefault());
            startTime = tmpDateFormat.format(this.getStartTime());
            // Leading and trailing zero units are dropped. For example, 3600000 ms gives "1 hour"
            // and 90061000 ms gives "1 day 1 hour 1 minute 1 second".
            upTime = DurationFormatUtils.formatDurationWords(this.getUpTime(), true, true);
        }

        // Create the view element
        Element viewElem = XmlUtils.createViewElem(doc, this.getName());

        // Add the panel content
        viewElem.appendChild(XmlUtils.createDataItemElem(doc, "jvm-detail", "start-time",
                startTime));
        viewElem.appendChild(XmlUtils.createDataItemElem(doc, "jvm-detail", "uptime", upTime));

        return viewElem;
    }

    /**
     * 
     * @return true if the server info status is OK
     */
    private boolean checkServerinfoStatus() {
        // Status is an enum, so identity comparison is enough.
        return ServerInfo.Status.OK == serverInfo.getStatus();
    }

    /**
     * @brief getter of uptime field
     * @return The server uptime expressed in milliseconds
     */
    public Long getUpTime() {
        return upTime;
    }

    /**
     * @brief setter of uptime field
     * @param upTime The JVM uptime
     */
    public void setUpTime(Long upTime) {
        this.upTime = upTime;
    }

    /**
     * @brief getter of startTime field
     * @return The JVM start time
     */
    public Long getStartTime() {
        return startTime;
    }

    /**
     * @brief setter of startTime field
     * @param startTime The JVM start time
     */
    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    private ServerInfo getServerInfo() {
        return serverInfo;
    }

}
