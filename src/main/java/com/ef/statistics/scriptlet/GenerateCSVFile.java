/*
 * Scriptlet that exports recent data from one RRD database as CSV text. The constructor reads
 * database, datasource, interval (in hours) and unit from the environment properties and derives
 * the spooler XML path from database and interval. run first dumps the MAX-consolidated rows of
 * the last interval hours into a temporary XML file in the statistics spooler and moves it over
 * the final XML. It then sets the response file name and parses that XML back into CSV: a Date
 * column plus one column per matching datasource. Problems inside run are logged and produce a
 * partial or empty CSV rather than an exception.
 */
package com.ef.statistics.scriptlet;

import com.ef.statistics.Utils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.rrd4j.ConsolFun;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.FetchRequest;
import org.rrd4j.core.RrdDb;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateCSVFile extends AbstractStatsScriptlet {

    // executeCommand parameters.

    private static final char CSV_ELEMENT_SEPARATOR = ',';
    private static final char CSV_NEWLINE_SEPARATOR = '\n';
    /**
     * Database file name without the .rrd suffix; it is also the prefix of the XML file name.
     */
    private String dbSelected;
    /**
     * Substring tested against each datasource name; every name that contains it becomes a CSV
     * column.
     */
    private String dsSelected;
    /**
     * Hours of history to export, counted back from the database's last archive update.
     */
    private Integer timeInterval;
    /**
     * Label added in parentheses after each column header; the literal NONE means no label.
     */
    private String unit;
    /**
     * Path of the spooler XML that parseXml reads and printLog names.
     */
    private String xmlFilePath;

    public GenerateCSVFile(final ScriptletEnvironment raldanor) {
        super(raldanor);
        dbSelected = getProperty("database");
        dsSelected = getProperty("datasource");
        // Integer.valueOf throws NumberFormatException when the interval property is absent or not
        // a number, so construction fails at this point.
        timeInterval = Integer.valueOf(getProperty("interval"));
        unit = getProperty("unit");
        // For example, database cpu with interval 24 gives <spooler>/cpu_24.xml. The path is fixed
        // here, and the setters do not recompute it.
        xmlFilePath = Utils.getStatisticsSpoolerPath(raldanor) + File.separator + getXmlName();
    }

    /**
     * Order matters: parseXml reads the file that createXml writes. If createXml stops early, an
     * XML left by an earlier run with the same name is still parsed if it exists.
     */
    public final String run() {

        createXml();
        setFileName();

        return parseXml();
    }

    private void createXml() {

        final String rrdSpoolerPath = Utils.getStatisticsSpoolerPath(raldanor());
        final String rrdPath = rrdSpoolerPath + File.separator + getDbSelected() + ".rrd";
        final String xmlName = getXmlName();
        RrdDb rrdDb = null;
        try {
            final Path xmlPath = Paths.get(rrdSpoolerPath, xmlName);
            final Path tmpPath = Paths.get(rrdSpoolerPath, "tmp" + xmlName);
            // All three paths are normalized and compared with the spooler directory, so a
            // database name whose ../ segments lead outside it stops here with only a log entry.
            if (!isInsideSpooler(rrdSpoolerPath, Paths.get(rrdPath))
                    || !isInsideSpooler(rrdSpoolerPath, xmlPath)
                    || !isInsideSpooler(rrdSpoolerPath, tmpPath)) {
                getLog().error("Invalid database name (" + getDbSelected() + ").");
                return;
            }
            getLog().debug("Creating xml: " + xmlPath);
            final File file = new File(rrdPath);
            // When the .rrd file is absent, nothing is fetched, but the move below is still
            // attempted.
            if (file.exists()) {
                // The second argument opens the database read-only.
                rrdDb = new RrdDb(rrdPath, true);
                // Interval is expressed in hours, RRD works in seconds.
                final long fetchInterval = TimeUnit.HOURS.toSeconds(getTimeInterval());
                final long fetchEnd = rrdDb.getLastArchiveUpdateTime();
                final long fetchStart = fetchEnd - fetchInterval;
                final FetchRequest request = rrdDb.createFetchRequest(ConsolFun.MAX, fetchStart, fetchEnd);
                if (getLog().isDebugEnabled()) {
                    getLog().debug("Fetch request:" + request.dump());
                }
                // fetch RRD data
                final FetchData fetchData = request.fetchData();
                getLog().debug("Data fetched (" + fetchData.getRowCount() + " points obtained).");

                // Data is written to a tmp-prefixed file first, so the final XML is replaced in
                // one move rather than rewritten in place. An existing temp file is reused, and
                // the stream overwrites it.
                final File xmlFile = tmpPath.toFile();
                try {
                    if (!xmlFile.exists() && !xmlFile.createNewFile()) {
                        getLog().error("It's weird to be here, error creating file ("
                                + xmlFile.getAbsolutePath() + ")");
                    } else {
                        try (OutputStream os = new FileOutputStream(xmlFile.getAbsoluteFile())) {
                            fetchData.exportXml(os);
                        }
                    }
                } catch (final IOException e) {
                    getLog().error("Error creating file (" + file.getAbsolutePath() + ")", e);
                }
            }
            try {
                // ATOMIC_MOVE with REPLACE_EXISTING swaps the file in one step. If the temp file
                // is missing or the filesystem cannot move atomically, the failure is logged only
                // at debug level and the previous XML stays.
                Files.move(tmpPath, xmlPath, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException e) {
                getLog().debug("Moving of (" + tmpPath + ") on (" + xmlPath + ") fails.", e);
            }
        } catch (final IOException e) {
            getLog().debug("RRD xml (" + xmlName + ") creation fails.", e);
        } finally {
            // Closing in finally releases the database on every path; on the early validation
            // return rrdDb is still null, so nothing is closed.
            if (rrdDb != null) {
                try {
                    rrdDb.close();
                } catch (final IOException e) {
                    getLog().error("Error closing the RRDb file (" + rrdPath + ")", e);
                }
            }
        }
    }

    private String getXmlName() {

        return getDbSelected() + "_" + getTimeInterval() + ".xml";
    }

    /**
     * Builds the CSV in sBuffer: one header line, then one line per row whose last selected value
     * is not NaN. Each row is assembled in lineBuffer first so it can be dropped as a whole.
     */
    private String parseXml() {

        getLog().debug("Parsing " + getXmlFilePath() + " file.");
        final StringBuffer sBuffer = new StringBuffer();
        final StringBuffer lineBuffer = new StringBuffer();

        // ISO-8601 with offset in the JVM default zone; for example, timestamp 0 prints as
        // 1970-01-01T00:00:00Z when that zone is UTC.
        final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final File xmlFile = new File(getXmlFilePath());
            if (!isInsideSpooler(Utils.getStatisticsSpoolerPath(raldanor()), xmlFile.toPath())) {
                getLog().error(getXmlFilePath() + " file is outside the statistics spooler.");
            } else if (xmlFile.exists()) {
                final Document document = builder.parse(xmlFile);
                // The document's first child is taken as the fetched-data root element.
                final Element root = (Element) document.getFirstChild();
                if (root != null) {
                    final List<Integer> dsIndexes = getDataSourceIndexes(root);
                    if (dsIndexes.size() > 0) {
                        // Add "Date" header in csv file.
                        sBuffer.append("Date");

                        // Each matching name has its dots replaced by spaces and its first letter
                        // capitalised: cpu.load with unit % becomes Cpu load (%). Since sBuffer
                        // already holds Date, addCsvString puts a comma before each name.
                        String name = "name";
                        // Get datasource names.
                        NodeList datasources = root.getElementsByTagName("datasources");
                        if (datasources.getLength() != 0 && datasources.item(0) != null) {
                            NodeList dsNameList = ((Element) datasources.item(0)).getElementsByTagName(name);
                            if (dsNameList.getLength() != 0) {
                                for (int dsIndex : dsIndexes) {
                                    if (dsNameList.item(dsIndex) != null) {
                                        String dsName = dsNameList.item(dsIndex).getTextContent().replace('.', ' ');
                                        dsName = Character.toUpperCase(dsName.charAt(0)) + dsName.substring(1);
                                        addCsvString(sBuffer, dsName);
                                        if (!"NONE".equals(getUnit())) {
                                            sBuffer.append(" (" + getUnit() + ")");
                                        }
                                    }
                                }
                            } else {
                                printLog(name);
                            }
                        } else {
                            printLog("datasources");
                        }
                        // The header line is ended even when no names were written, so the data
                        // rows always start on a new line.
                        sBuffer.append(CSV_NEWLINE_SEPARATOR);

                        name = "row";
                        // Get rows' datas.
                        NodeList data = root.getElementsByTagName("data");
                        if (data.getLength() != 0 && data.item(0) != null) {
                            NodeList rowList = ((Element) data.item(0)).getElementsByTagName(name);
                            if (rowList.getLength() != 0) {
                                for (int i = 0; i < rowList.getLength(); i++) {
                                    final Element row = (Element) rowList.item(i);
                                    if (row != null) {
                                        String timestampName = "timestamp";
                                        NodeList timestamp = row.getElementsByTagName(timestampName);
                                        if (timestamp.getLength() != 0 && timestamp.item(0) != null) {
                                            // RRD timestamps are seconds since the epoch, while
                                            // DateFormat takes milliseconds; for example, 60
                                            // becomes 60000.
                                            long timestampMilli =
                                                    TimeUnit.SECONDS.toMillis(
                                                            Long.valueOf(timestamp.item(0).getTextContent()));
                                            // lineBuffer is empty at this point, so the date has
                                            // no leading comma. If the timestamp is missing, the
                                            // line starts with the first value and has one column
                                            // fewer than the header.
                                            lineBuffer.append(dateFormat.format(timestampMilli));
                                        } else {
                                            printLog(timestampName);
                                        }

                                        String value = null;
                                        // Values are matched by position: the dsIndex-th v element
                                        // of a row belongs to the dsIndex-th datasource name in
                                        // the header.
                                        for (int dsIndex : dsIndexes) {
                                            NodeList values = row.getElementsByTagName("values");
                                            if (values.getLength() != 0 && values.item(0) != null) {
                                                NodeList valueList = ((Element) values.item(0)).getElementsByTagName("v");
                                                if (valueList.getLength() != 0 && valueList.item(dsIndex) != null) {
                                                    value = valueList.item(dsIndex).getTextContent();
                                                    addCsvString(lineBuffer, value);
                                                } else {
                                                    printLog("v");
                                                }
                                            } else {
                                                printLog("values");
                                            }
                                        }
                                        lineBuffer.append(CSV_NEWLINE_SEPARATOR);
                                        // Only the value read last decides. A row is dropped when
                                        // its last selected datasource is NaN, even if earlier
                                        // ones hold numbers, and it is kept when no v was found
                                        // and value is still null.
                                        if (!"NaN".equals(value)) {
                                            sBuffer.append(lineBuffer);
                                        }
                                        // Clearing the buffer keeps the next row from starting
                                        // with a comma or with leftover text.
                                        lineBuffer.setLength(0);
                                    } else {
                                        printLog("row");
                                    }
                                }
                            } else {
                                printLog("row");
                            }
                        } else {
                            printLog("data");
                        }
                    } else {
                        getLog().error("Error getting datasources from " + getXmlFilePath() + " file. "
                                + "Datasource number is 0.");
                    }
                } else {
                    printLog("fetch_data");
                }
            } else {
                getLog().error(getXmlFilePath() + " file not exists.");
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            getLog().error("Error on " + getXmlFilePath() + " parsing.", e);
        }

        // Returns whatever was built so far, so an error part-way through yields a partial CSV, or
        // an empty string if it happened before the header.
        return sBuffer.toString();
    }

    /**
     * Matching is by substring: cpu selects both cpu and cpu.user, and an empty selection matches
     * every name. Indexes come back in the order of the datasources list, which fixes the column
     * order.
     */
    private List<Integer> getDataSourceIndexes(final Element root) {

        final List<Integer> dsIndexes = new ArrayList<>();
        final NodeList dataSources = root.getElementsByTagName("datasources");
        if (dataSources.getLength() != 0 && dataSources.item(0) != null) {
            final NodeList dsList = ((Element) dataSources.item(0)).getElementsByTagName("name");
            if (dsList.getLength() != 0) {
                for (int i = 0; i < dsList.getLength(); i++) {
                    if (dsList.item(i).getTextContent().contains(getDsSelected())) {
                        dsIndexes.add(i);
                        getLog().debug("Datasource " + getDsSelected() + " has index = " + i + ".");
                    }
                }
            } else {
                printLog("datasource");
            }
        } else {
            printLog("datasources");
        }

        return dsIndexes;
    }

    /**
     * Normalizing removes . and .. segments before the prefix test. Path.startsWith compares whole
     * name elements, so /spool/stats2 is not counted as inside /spool/stats.
     */
    private boolean isInsideSpooler(final String spoolerPath, final Path path) {

        final Path base = Paths.get(spoolerPath).toAbsolutePath().normalize();
        return path.toAbsolutePath().normalize().startsWith(base);
    }

    /**
     * The separator is added only when the buffer already holds text, so the first item of each
     * line has no leading comma.
     */
    private void addCsvString(final StringBuffer csvStringBuffer, final String text) {

        if (csvStringBuffer.length() != 0) {
            csvStringBuffer.append(CSV_ELEMENT_SEPARATOR);
        }
        csvStringBuffer.append(text);
    }

    /**
     * Reads the datasource property again for the download name; for example, datasource cpu gives
     * cpu.csv.
     */
    private void setFileName() {

        final String name = getProperty("datasource") + ".csv";
        raldanor().getResponseProperties().setContentName(name);
    }

    /**
     * Every missing-element message names the xmlFilePath field, the same file that parseXml
     * reads.
     */
    private void printLog(final String tagName) {

        getLog().error("Error getting <" + tagName + "> element from (" + xmlFilePath + ") file.");
    }

    public String getDbSelected() {

        return dbSelected;
    }

    public void setDbSelected(final String dbSelected) {

        this.dbSelected = dbSelected;
    }

    public String getDsSelected() {

        return dsSelected;
    }

    public void setDsSelected(final String dsSelected) {

        this.dsSelected = dsSelected;
    }

    public int getTimeInterval() {

        return timeInterval;
    }

    public void setTimeInterval(final int timeInterval) {

        this.timeInterval = timeInterval;
    }

    public String getUnit() {

        return unit;
    }

    public void setUnit(final String unit) {

        this.unit = unit;
    }

    public String getXmlFilePath() {

        return xmlFilePath;
    }

    public void setXmlFilePath(final String xmlFilePath) {

        this.xmlFilePath = xmlFilePath;
    }
}
