package com.ef.statistics;

import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;

import java.util.List;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class includes utility methods for managing XML documents.
 *
 */
public final class XmlUtils {

    /**
     * Constant for ef:sm-group tag.
     */
    private static final String SM_GROUP_TAG = "ef:sm-group";

    /**
     * Constant for type attribute.
     */
    private static final String SM_GROUP_TYPE_ATTR = "type";

    /**
     * Constant for database attribute.
     */
    private static final String SM_GROUP_DATABASE_ATTR = "database";

    /**
     * Constant for host attribute.
     */
    private static final String SM_GROUP_HOST_ATTR = "host";

    /**
     * Constant for ef:sm-view tag.
     */
    private static final String SM_VIEW_TAG = "ef:sm-view";

    /**
     * Constant type attributs.
     */
    private static final String SM_VIEW_TYPE_ATTR = "type";

    /**
     * Constant for name attribute.
     */
    private static final String SM_VIEW_NAME_ATTR = "name";

    /**
     * Constant for ef:sm-data-item tag.
     */
    private static final String SM_DATA_ITEM_TAG = "ef:sm-data-item";

    /**
     * Constant for type attribute.
     */
    private static final String SM_DATA_ITEM_TYPE_ATTR = "type";

    /**
     * Constant for description attribute.
     */
    private static final String SM_DATA_ITEM_DESCRIPTION_ATTR = "description";

    /**
     * Constant ef:sm-time-window-list tag.
     */
    private static final String SM_TIME_WINDOW_LIST_TAG = "ef:sm-time-window-list";

    /**
     * Constant ef:sm-time-window tag.
     */
    private static final String SM_TIME_WINDOW_TAG = "ef:sm-time-window";

    /**
     * Constant interval attribute.
     */
    private static final String SM_TIME_WINDOW_INTERVAL_ATTR = "interval";

    /**
     * Constant label attribute.
     */
    private static final String SM_TIME_WINDOW_LABEL_ATTR = "label";

    /**
     * Constant ef:sm-warning tag.
     */
    private static final String SM_WARNING_TAG = "ef:sm-warning";

    /**
     * Constant ef:sm-info tag.
     */
    private static final String SM_INFO_TAG = "ef:sm-info";

    /**
     * Constant for ef:sm-graph Tag.
     */
    private static final String SM_GRAPH_TAG = "ef:sm-graph";

    /**
     * Constant for datasource attribute.
     */
    private static final String SM_GRAPH_DATASOURCE_ATTR = "datasource";

    /**
     * Constant for timeInterval attribute.
     */
    private static final String SM_GRAPH_TIMEINTERVAL_ATTR = "timeInterval";

    /**
     * Constant for unit attribute.
     */
    private static final String SM_GRAPH_UNIT_ATTR = "unit";

    /**
     * Create a "ef:sm-group" element.
     * @param document the EF document.
     * @param type group type.
     * @param database group database.
     * @return "ef:sm-group" group element instance.
     */
    public static Element createGroupElem(Document document, final String type, final String database) {
        // The host attribute is always written, set to empty when no host is given.
        return createGroupElem(document, type, database, "");
    }

    /**
     * Create a "ef:sm-group" element.
     * @param document the EF document.
     * @param type group type.
     * @param database group database.
     * @param host group host.
     * @return "ef:sm-group" group element instance.
     */
    public static Element createGroupElem(Document document, final String type, final String database, final String host) {
        // Every element here is created in the same RaldaNor namespace with the "ef" prefix.
        // Elements are created unattached, so the caller must append them.
        final Element groupElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_GROUP_TAG);
        groupElem.setAttribute(SM_GROUP_TYPE_ATTR, type);
        groupElem.setAttribute(SM_GROUP_DATABASE_ATTR, database);
        groupElem.setAttribute(SM_GROUP_HOST_ATTR, host);
        return groupElem;
    }

    /**
     * Create a "ef:sm-view" element.
     * @param document the EF document.
     * @param type type.
     * @return "ef:sm-view" group element instance.
     */
    public static Element createViewElem(Document document, final String type) {
        // The name attribute is always written, set to empty when no name is given.
        return createViewElem(document, type, "");
    }

    /**
     * Create a "ef:sm-view" element.
     * @param document the EF document.
     * @param type type.
     * @param name name.
     * @return "ef:sm-view" group element instance.
     */
    public static Element createViewElem(Document document, final String type, final String name) {
        final Element viewElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_VIEW_TAG);
        viewElem.setAttribute(SM_VIEW_TYPE_ATTR, type);
        viewElem.setAttribute(SM_VIEW_NAME_ATTR, name);
        return viewElem;
    }

    /**
     * Creates a "ef:sm-data-item" element.
     * @param document the EF document.
     * @param type type.
     * @param description description.
     * @param content the content.
     * @return the "ef:sm-data-item" element.
     */
    public static Element createDataItemElem(Document document, final String type, final String description, final String content) {
        final Element dataItemElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_DATA_ITEM_TAG);
        dataItemElem.setAttribute(SM_DATA_ITEM_TYPE_ATTR, type);
        dataItemElem.setAttribute(SM_DATA_ITEM_DESCRIPTION_ATTR, description);
        // Content is stored as literal text. Any markup in it is not parsed into elements.
        dataItemElem.setTextContent(content);
        return dataItemElem;
    }

    /**
     * Creates a "ef:sm-graph" element.
     * @param document the EF document.
     * @param datasource the data source.
     * @param timeInterval time interval.
     * @param unit unit.
     * @param content the content.
     * @return the "ef:sm-graph" element.
     */
    public static Element createGraphElem(Document document, final String datasource, final String timeInterval, final String unit, final String content) {
        final Element graphElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_GRAPH_TAG);
        graphElem.setAttribute(SM_GRAPH_DATASOURCE_ATTR, datasource);
        graphElem.setAttribute(SM_GRAPH_TIMEINTERVAL_ATTR, timeInterval);
        graphElem.setAttribute(SM_GRAPH_UNIT_ATTR, unit);
        // Replaces any existing children with a single text node holding the content.
        graphElem.setTextContent(content);
        return graphElem;
    }

    /**
     * Creates a "ef:sm-time-window-list" element.
     * @param document the EF document.
     * @param raldanor the ScriptletEnvironment instance.
     * @return the "ef:sm-time-window-list" element.
     */
    public static Node createTimeWindowListElem(Document document, ScriptletEnvironment raldanor) {
        final Element timeWindowListElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_TIME_WINDOW_LIST_TAG);
        // Without labels, Configuration gives one default label per interval.
        final List<Integer> timeIntervals = Configuration.getGraphTimeIntervals(raldanor);
        final List<String> timeIntervalLabels = Configuration.getGraphTimeIntervalLabels(raldanor);

        // populate xml with data read from configuration
        for (int i = 0; i < timeIntervals.size(); i++) {
            final Element timeWindowElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_TIME_WINDOW_TAG);
            // The interval is written in hours as a decimal string, e.g. "168" for the default
            // week.
            timeWindowElem.setAttribute(SM_TIME_WINDOW_INTERVAL_ATTR, timeIntervals.get(i).toString());
            timeWindowElem.setAttribute(SM_TIME_WINDOW_LABEL_ATTR, timeIntervalLabels.get(i));
            timeWindowListElem.appendChild(timeWindowElem);
        }
        return timeWindowListElem;
    }

    /**
     * Creates the warning element with the input message.
     * @param doc the document object.
     * @param message the warning message.
     * @return the warning element.
     * @throws DOMException generic Exception.
     */
    public static Element createWarningElem(Document doc, final String message) throws DOMException {
        // The qualified name is a constant, so createElementNS throws DOMException here only if
        // the document rejects the namespace or prefix.
        Element warningElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_WARNING_TAG);
        warningElem.setTextContent(message);
        return warningElem;
    }

    /**
     * Creates the info element with the input message.
     * @param doc the document object.
     * @param message the info message.
     * @return the info element.
     * @throws DOMException generic Exception.
     */
    public static Element createInfoElem(Document doc, final String message) throws DOMException {
        Element infoElem = doc.createElementNS("http://www.raldanor.com/2000/RaldaNor", SM_INFO_TAG);
        infoElem.setTextContent(message);
        return infoElem;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private XmlUtils() {
    }

}
