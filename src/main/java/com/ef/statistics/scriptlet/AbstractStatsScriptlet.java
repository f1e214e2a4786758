/*
 * Base class for the statistics scriptlets. It gives them a log under the plugin name, shortcuts
 * to three environment properties, and the inner StatsToXml builder that each subclass fills and
 * returns as its response. A StatsToXml instance creates an empty DOM document with a namespaced
 * root element. Each add method then asks an RRD-backed object to build an element in that same
 * document and appends it to the root. addLicenseNode imports the environment's license status
 * tree and, when that tree has no error, attaches usage data to each license entry in place;
 * toElement hands back the root once the adds are done.
 */
package com.ef.statistics.scriptlet;

import com.ef.AbstractScriptlet;
import com.ef.EFError;
import com.ef.statistics.StatisticsError;
import com.ef.statistics.Utils;
import com.ef.statistics.rrd.EfRRDb;
import com.ef.statistics.rrd.EfRemoteRRDb;
import com.ef.statistics.rrd.LicenseRRDb;
import com.ef.statistics.rrd.UsersRRDb;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class AbstractStatsScriptlet
        extends AbstractScriptlet {

    public AbstractStatsScriptlet(final ScriptletEnvironment raldanor) {
        super(raldanor);
    }

    /**
     * The log is fetched from the environment on every call, so the scriptlet and its inner
     * builder both write to the same plugin-named category.
     */
    protected final Log getLog() {
        // first parameter is just a category, here we choose the plugin name
        return raldanor().getLog(Utils.getPluginName());
    }

    protected final String getEfSpooler() {
        return getProperty("EF_SPOOLER");
    }

    protected final String getEfRoot() {
        return getProperty("EF_ROOT");
    }

    protected final String getEfDownloadUrl() {
        return getProperty("EF_DOWNLOAD_URL");
    }

    /**
     * Non-static inner class, so it can call raldanor() and getLog() of the enclosing scriptlet.
     * Each instance is a one-shot builder, and every node it appends must belong to the document
     * created in its constructor.
     */
    class StatsToXml {

        // Root element.
        private Element rootElem;
        // Document DOM (Document Object Model).
        private Document document;

        StatsToXml() {
            try {
                // Get Document Builder Factory.
                final DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                // Refuses DOCTYPE declarations and turns off XInclude and entity expansion,
                // matching the parser settings used in GenerateCSVFile.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                docBuilderFactory.setXIncludeAware(false);
                docBuilderFactory.setExpandEntityReferences(false);
                // Get Document Builder.
                final DocumentBuilder documentBuilder = docBuilderFactory.newDocumentBuilder();
                // Create Document.
                document = documentBuilder.newDocument();
                // Create the root element of the document.
                rootElem = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:system-monitor");
                // Add the root element to the document.
                document.appendChild(rootElem);
            } catch (final ParserConfigurationException e) {
                // On failure the root is replaced by a standalone error element and document stays
                // null, so toElement returns that error element.
                rootElem = new StatisticsError("DOM creation fails.").toElement();
                getLog().error("DOM creation fails.", e);
            }
        }

        /**
         * Appends the current load element and then its history element, in that order; both are
         * created from this document, so no import is needed before appending.
         */
        void addServerLoad(final EfRRDb stat) {

            rootElem.appendChild(stat.createServerLoadElement(document));
            rootElem.appendChild(stat.createServerLoadHistoryElement(document));
        }

        /**
         * Same two elements in the same order, built by the remote-server database object.
         */
        void addServerLoad(final EfRemoteRRDb stat) {

            rootElem.appendChild(stat.createServerLoadElement(document));
            rootElem.appendChild(stat.createServerLoadHistoryElement(document));
        }

        void addUsage(final EfRRDb stat) {

            rootElem.appendChild(stat.createUsageStatisticsElem(document));
        }

        Element toElement() {

            return rootElem;
        }

        void add(final UsersRRDb stat) {

            rootElem.appendChild(stat.createLoggedUsersElement(document));
        }

        /**
         * importNode makes a deep copy of the environment's license status owned by this document,
         * so it can be appended to the root and then edited. If the copy contains an ef:error
         * element, the first one is logged and no license gets usage data; otherwise every
         * ef:license element under it gets one.
         */
        void addLicenseNode(final Node licenseStatus) {

            final Node licenseStatusXml = raldanor().getLicenseStatus();
            final Node importedDocNode = document.importNode(licenseStatusXml, true);
            rootElem.appendChild(importedDocNode);

            final Element importedDocElem = (Element) importedDocNode;

            NodeList licenses = null;
            String statsElem = "ef:error";
            // getElementsByTagName matches the literal qualified name over all descendants, so an
            // element using another namespace prefix is not found.
            NodeList errors = importedDocElem.getElementsByTagName(statsElem);
            if (errors == null || errors.item(0) == null) { //no error node in licenceStatus XML
                statsElem = "ef:license";
                licenses = importedDocElem.getElementsByTagName(statsElem);
            } else { //licenceStatus XML contains an error node
                final Element error = (Element) errors.item(0);
                final EFError efError = new EFError(error);
                getLog().error("getLicenseStatus() fails, with errors (" + efError.toString() + ").");
            }

            if (licenses != null) {
                LicenseRRDb licenseDb;
                Element licenseElem;
                Element statsNodeElem;
                // Each usage element is added as a child of its license element inside the
                // imported tree, which is already attached to the root, so it appears in the
                // returned response.
                for (int i = 0; i < licenses.getLength(); i++) {
                    licenseElem = (Element) licenses.item(i);
                    licenseDb = new LicenseRRDb(raldanor(), licenseElem);
                    getLog().debug("new License db object created (" + licenseDb.getRrdPath() + ").");
                    statsNodeElem = licenseDb.createLicenseUsageElement(document);
                    licenseElem.appendChild(statsNodeElem);
                }
            }
        }
    }
}
