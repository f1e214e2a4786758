package com.ef.statistics.resources;

import com.ef.statistics.Configuration;
import com.ef.statistics.LicenseUtils;
import com.ef.statistics.Utils;
import com.ef.statistics.XmlUtils;
import com.ef.statistics.rrd.DataSource;
import com.ef.statistics.rrd.Graph;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import org.rrd4j.core.FetchData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class to manage users rrd
 *
 */
public class Users extends AbstractResource {
    private static final String NAME_SEPARATOR = "_";

    private DataSource loggedDs;
    
    private static final String LOGGED_COUNT = "loggedCount";
    
    private static final String LOGGED_COLOR = "6699FF";

    private Element licenseElem;
    
    private String licenseComponent;

    public Users(ScriptletEnvironment raldanor, Element licenseElem) {
        // The name is built from the license element before the field is set, hence the static
        // helper. The result is "users_" followed by the component string.
        super(raldanor, createUsersName(licenseElem));
        this.licenseElem = licenseElem;
        // The lists are filled here, because no parent hook calls them for this class.
        initializeDsList();
        initializeGraphList();
    }

    /**
     * initializes the data source list
     */
    private void initializeDsList() {
        loggedDs = new DataSource(DataSource.createDsName(getName(), LOGGED_COUNT), LOGGED_COLOR, Configuration.getHeartbeat(getRaldanor()));
        getDsList().add(loggedDs);
    }

    /**
     * initializes the graph list
     */
    private void initializeGraphList() {
        for (int timeInterval : Configuration.getGraphTimeIntervals(getRaldanor())) {
            // Every graph uses the whole data source list, which holds only loggedDs.
            Graph usersGraph = new Graph(Utils.getStatisticsSpoolerPath(getRaldanor()), getGraphName(getName(), getLoggedDs().getName()), getDsList(), getRaldanor(), timeInterval, Graph.GraphType.AREA);
            usersGraph.setUseIntegerYGrid(true);
            getGraphList().add(usersGraph);
        }
    }

    /**
     * gets logged users from license element
     *
     * @return the number of logged users
     */
    private Double getLoggedUsersFromLicenseElem() {
        NodeList ownerList = getLicenseElem().getElementsByTagName("ef:owner-list");
        double loggedUsers = 0;
        // getElementsByTagName returns an empty list when nothing matches, so a license with no
        // owner list yields 0. Only the first owner list is read.
        if ((ownerList != null) && (ownerList.item(0) != null)) {
            NodeList owners = ((Element) ownerList.item(0)).getElementsByTagName("ef:owner");
            for (int i = 0; i < owners.getLength(); i++) {
                Element owner = (Element) owners.item(i);
                // Only owners of type "user" count, and their units add up. For example, user
                // owners with units 2 and 3 give 5.
                if ("user".equals(owner.getAttribute("type"))) {
                    // A missing units attribute reads as "", and Double.valueOf throws
                    // NumberFormatException on it.
                    loggedUsers += Double.valueOf(owner.getAttribute("units"));
                }
            }
        }
        return loggedUsers;
    }

    /**
     * updates data structures
     */
    @Override
    public void updateData() {
        getLog().debug("Updating Users data.");
        // The component string is set only here, so getLicenseComponent returns null until the
        // first update.
        licenseComponent = LicenseUtils.createComponentStr(licenseElem);
        loggedDs.setValue(getLoggedUsersFromLicenseElem());
    }

    /**
     * nothing to load from fetched data
     */
    @Override
    public void updateData(FetchData data) {
    }

    /**
     * returns the users in a xml elem
     *
     * @param document the xml document
     * @return node the element node describing users info
     */
    public Node toElem(Document document) {
        Element licenseInfoElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:users-info");
        // The count is truncated to an int, so 2.7 becomes 2.
        licenseInfoElem.setTextContent(getLogged().toString());
        return licenseInfoElem;
    }

    /**
     * returns the users historical chart
     *
     * @param document the xml document
     * @return node the element node describing users info
     */
    public Element toHistoricalElem(Document document) {
        // The view is labelled with the component string from the last updateData.
        Element itemElem = XmlUtils.createViewElem(document, "logged-users", getLicenseComponent());
        for(Graph graph : getGraphList()) {
            itemElem.appendChild(graph.toElem(document));
        }
        itemElem.appendChild(XmlUtils.createDataItemElem(document, "number", "", getLogged().toString()));
        return itemElem;
    }

    /**
     * builds the license rrd name
     *
     * @param licenseElem the license element
     * @return the name of the license rrd
     */
    private static String createUsersName(Element licenseElem) {
        return "users" + NAME_SEPARATOR + LicenseUtils.createComponentStr(licenseElem);
    }

    public void setLoggedDs(DataSource loggedDs) {
        this.loggedDs = loggedDs;
    }

    public void setLicenseElem(Element licenseElem) {
        this.licenseElem = licenseElem;
    }

    public Integer getLogged() {
        return getLoggedDs().getValue().intValue();
    }

    public Element getLicenseElem() {
        return licenseElem;
    }

    public DataSource getLoggedDs() {
        return loggedDs;
    }

    public String getLicenseComponent() {
        return licenseComponent;
    }

    public void setLicenseComponent(String licenseComponent) {
        this.licenseComponent = licenseComponent;
    }
}
