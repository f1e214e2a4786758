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

/**
 * A class that represents a single License
 */
public class License
        extends AbstractResource {

    /**
     * Joins "license" and the component string. A component "X" gives the resource name
     * "license_X".
     */
    private static final String NAME_SEPARATOR = "_";

    private DataSource tokensDs;

    private static final String TOKENS = "tokens";

    private static final String TOKENS_COLOR = "6699FF";

    private String product;
    private String type;
    private String component;
    private String vendor;
    private String expiration;
    private String licenseIp;
    private String licensee;
    private String max;
    /**
     * Source of every attribute. The attribute fields stay null until the first updateData parses
     * this element.
     */
    private Element licenseElem;

    public License(ScriptletEnvironment raldanor, Element licenseElem) {

        // The name must be ready for the super call, so it is computed by a static method from the
        // element argument.
        super(raldanor, createLicenseName(licenseElem));

        this.licenseElem = licenseElem;

        // Initialize data sources
        this.initializeDsList();

        // Initialize graphs
        this.initializeGraphList();
    }

    private void initializeDsList() {

        // The only data source that we need
        tokensDs = new DataSource(DataSource.createDsName(
                this.getName(), TOKENS), TOKENS_COLOR, Configuration.getHeartbeat(this.getRaldanor()).intValue());

        // Add the known data sources to the data source list
        this.getDsList().add(tokensDs);
    }

    private void initializeGraphList() {

        for (int timeInterval : Configuration.getGraphTimeIntervals(this.getRaldanor())) {
            // The graph name combines the resource name and the tokens data source name. One graph
            // per configured time interval.
            Graph licenseGraph = new Graph(Utils.getStatisticsSpoolerPath(this.getRaldanor()),
                    getGraphName(this.getName(), this.getTokensDs().getName()), this.getDsList(),
                    this.getRaldanor(), timeInterval, Graph.GraphType.AREA);
            licenseGraph.setUseIntegerYGrid(true);
            this.getGraphList().add(licenseGraph);
        }
    }

    /**
     * Re-read on every update, so a new element from setLicenseElem takes effect at the next
     * update. Values given through the individual setters are overwritten then.
     */
    private void parseLicenseElement() {

        product = licenseElem.getAttribute("product");
        type = licenseElem.getAttribute("type");
        component = LicenseUtils.createComponentStr(licenseElem);
        vendor = licenseElem.getAttribute("vendor");
        expiration = licenseElem.getAttribute("expiration");
        licenseIp = licenseElem.getAttribute("ip");
        licensee = licenseElem.getAttribute("licensee");
        // max is kept as the raw attribute string and is not parsed.
        max = getLicenseMaxTokens();
    }


    private static String createLicenseName(Element licenseElem) {
        return "license" + NAME_SEPARATOR + LicenseUtils.createComponentStr(licenseElem);
    }

    private String getLicenseMaxTokens() {
        // Expects the first child to be the units element. A text node there, such as indentation
        // whitespace, fails the cast.
        Element units = (Element) getLicenseElem().getFirstChild();
        return units.getAttribute("max");
    }

    private Double getLicenseTokens() {
        Element units = (Element) getLicenseElem().getFirstChild();
        // Text is parsed as a double, so "12" becomes 12.0. Non-numeric text throws
        // NumberFormatException out of updateData.
        return Double.valueOf(units.getTextContent());

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ef.statistics.resources.AbstractResource#updateData()
     */
    @Override
    public void updateData() {

        this.getLog().debug("Updating License data.");

        // Attributes are parsed before the tokens are set, so both come from the same element.
        parseLicenseElement();

        // Update data source
        tokensDs.setValue(getLicenseTokens());

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ef.statistics.resources.AbstractResource#updateData(org.rrd4j.core.FetchData)
     */
    @Override
    public void updateData(FetchData data) {
        // Licenses are not restored from fetched data
    }

    /**
     * Create the license info element with the license attributes and the current tokens
     */
    public Node toElem(Document document) {

        // Element in the RaldaNor namespace with the ef prefix.
        Element licenseInfoElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:license-info");

        licenseInfoElem.setAttribute("product", this.getProduct());
        licenseInfoElem.setAttribute("type", this.getType());
        licenseInfoElem.setAttribute("component", this.getComponent());
        licenseInfoElem.setAttribute("expiration", this.getExpiration());
        licenseInfoElem.setAttribute("max", this.getMax());
        // Tokens are written as an integer string, so a stored 12.0 becomes "12".
        licenseInfoElem.setTextContent(this.getTokens().toString());

        return licenseInfoElem;

    }

    /**
     * Create the license view element with the historical graphs
     */
    public Element toHistoricalElem(Document document) {

        // Create the parent view element
        Element viewElem = XmlUtils.createViewElem(document, "license", this.getComponent());

        // Add required graphs as children of the view element
        for (Graph graph : this.getGraphList()) {
            viewElem.appendChild(graph.toElem(document));
        }

        return viewElem;
    }

    /**
     * @return the product
     */
    public String getProduct() {
        return product;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @return the component
     */
    public String getComponent() {
        return component;
    }

    /**
     * @return the vendor
     */
    public String getVendor() {
        return vendor;
    }

    /**
     * @return the expiration
     */
    public String getExpiration() {
        return expiration;
    }

    /**
     * @return the licenseIp
     */
    public String getLicenseIp() {
        return licenseIp;
    }

    /**
     * @return The license tokens data source
     */
    public DataSource getTokensDs() {
        return tokensDs;
    }

    /**
     * @param tokensDs The license tokens data source to set
     */
    public void setTokensDs(DataSource tokensDs) {
        this.tokensDs = tokensDs;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }

    public void setLicenseIp(String licenseIp) {
        this.licenseIp = licenseIp;
    }

    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    public void setLicenseElem(Element licenseElem) {
        this.licenseElem = licenseElem;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * 
     * @return the licensee
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * 
     * @return the maximum number of tokens
     */
    public String getMax() {
        return max;
    }

    /**
     * 
     * @return the tokens
     */
    public Integer getTokens() {
        // Fraction dropped by intValue, so 7.9 becomes 7.
        return tokensDs.getValue().intValue();
    }

    /**
     * 
     * @return the license element
     */
    public Element getLicenseElem() {
        return licenseElem;
    }
}
