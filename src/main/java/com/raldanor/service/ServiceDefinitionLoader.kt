/*
 * Builds a ServiceDefinition from a parsed service definition XML document whose root must be
 * ef:agent. The agent's kind is chosen from its location elements, and every ef:include is
 * expanded and resolved before anything else is read. Spoolers are then collected by parent node,
 * and each service is bound to the nearest enclosing spooler or to a default one built from
 * properties. Implementers supply the expander, resolver, properties, file system and describe(),
 * which names the source in error messages.
 */
package com.raldanor.service

import com.raldanor.model.service.AgentInfo
import com.raldanor.model.service.ServiceInfo
import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.FileSystem
import com.raldanor.util.StringExpander
import com.raldanor.xml.XMLUtils
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.SAXException

interface ServiceDefinitionLoader {
    val stringExpander: StringExpander
    val dependencyResolver: DependencyResolver
    val raldaNorProperties: RaldaNorProperties
    val fileSystem: FileSystem

    fun load(document: Document): ServiceDefinition {
        val agentElement = agentElement(document)
        val agentName = agentElement.getAttribute("id")
        val authority = agentElement.getAttribute("authority")

        // With a location-list that holds locations the agent is multi-location; otherwise the
        // last ef:location is used, and locationElement must then return non-null or the !!
        // throws.
        val info: AgentInfo = if (document.containsLocations()) {
            locationListElement(document)
                    ?.let { if (it.containsLocations()) MultiLocationAgent(agentName, authority, it) else null }
                    ?: SingleLocationAgent(agentName, authority, locationElement(document)!!)
        } else {
            LocalAgent(agentName, authority)
        }

        val failedIncludes = mutableListOf<String>()

        // A blank xml attribute aborts at once, but resolver failures are collected so that one
        // SAXException lists every failing include, one per line.
        XMLUtils.elements(document.documentElement, "http://www.raldanor.com/2000/RaldaNor", "include")
                .map { it.getAttribute("xml") }
                .onEach { if (it.isNullOrBlank()) throw SAXException("ef:include without xml attribute in ${describe()}") }
                .map(stringExpander::expandNotNull)
                .forEach {
                    try {
                        dependencyResolver.resolve(it)
                    } catch (ex: Exception) {
                        failedIncludes += it
                    }
                }
        if (failedIncludes.isNotEmpty()) {
            throw SAXException(failedIncludes.joinToString("\n") { "Could not parse included SDF: $it" })
        }

        // Keyed by the spooler's parent, so a spooler applies to its siblings and their
        // descendants; with two spoolers under one parent, toMap keeps the later one.
        val spoolers = XMLUtils.elements(document.documentElement, "http://www.raldanor.com/2000/RaldaNor", "spooler")
                .map { it.parentNode to spooler(agentName, it) }
                .toMap()

        val services = XMLUtils.elements(document.documentElement, "http://www.raldanor.com/2000/RaldaNor", "service")
                .map { serviceInfo(agentName, spoolers, it) }

        // Must run before associateBy, which would otherwise keep only the last service per URI
        // without error.
        findDuplicates(services)

        return ServiceDefinition(info, services.associateBy { it.uri() })
    }

    private fun spooler(agentName: String, element: Element): SpoolerInfo = AgentSpoolerInfo(stringExpander, agentName, element)

    /**
     * groupBy keeps first-occurrence order, so for URIs a, b, a, b the exception names a.
     */
    fun findDuplicates(services: List<ServiceInfo>) {
        services.groupBy { it.uri() }
                .filterValues { it.size > 1 }
                .entries
                .firstOrNull()
                ?.let { throw DuplicateServiceException(it.key) }
    }

    private fun serviceInfo(agentName: String, spoolers: Map<Node, SpoolerInfo>, element: Element): AgentServiceInfo =
            AgentServiceInfo(agentName, findSpoolerForNode(spoolers, element) ?: defaultSpooler(agentName), element)

    // Nearest spooler declared on the node or on one of its ancestors.
    private fun findSpoolerForNode(spoolers: Map<Node, SpoolerInfo>, node: Node?): SpoolerInfo? = when {
        // Reached after passing the document node, whose parentNode is null, so no spooler
        // encloses the service.
        node == null -> null
        node in spoolers -> spoolers[node]
        else -> findSpoolerForNode(spoolers, node.parentNode)
    }

    /**
     * A blank or missing EF_SPOOLER_DIR falls back to the temp directory derived from the required
     * EF_ROOT and the optional EF_TMP_DIR.
     */
    fun defaultSpooler(agentName: String): SpoolerInfo {
        val spoolerDir = expandedProperty(RaldaNorProperties.Strings.EF_SPOOLER_DIR)?.takeIf { it.isNotBlank() }
                ?: fileSystem.efTmpDir(expandedRequiredProperty(RaldaNorProperties.Strings.EF_ROOT),
                        expandedProperty(RaldaNorProperties.Strings.EF_TMP_DIR))
                .absolutePath

        return AgentSpoolerInfo(stringExpander, agentName, spoolerDir)
    }

    fun expandedProperty(key: RaldaNorProperties.Strings): String? {
        return stringExpander.expand(raldaNorProperties.optionalProperty(key))
    }

    fun expandedRequiredProperty(key: RaldaNorProperties.Strings): String {
        return stringExpander.expandNotNull(raldaNorProperties.requiredProperty(key))
    }

    fun describe(): String

    class DuplicateServiceException(message: String) : Exception(message)

    /**
     * Checks namespace and local name, so an agent element in another namespace is rejected too.
     */
    private fun agentElement(document: Document): Element {
        val element = document.documentElement
        if (element.namespaceURI == "http://www.raldanor.com/2000/RaldaNor" && element.localName == "agent") {
            return element
        }

        log.error("The RaldaNor SDF (${describe()}) must always have 'ef:agent' as root element")
        throw SAXException("The RaldaNor Service Definition File must have the 'ef:agent' tag as root element")
    }

    private fun Document.containsLocations(): Boolean = this.documentElement.containsLocations()

    private fun Element.containsLocations(): Boolean =
            XMLUtils.elements(this, "http://www.raldanor.com/2000/RaldaNor", "location").isNotEmpty()

    private fun locationListElement(document: Document): Element? =
            XMLUtils.lastElement(document, "http://www.raldanor.com/2000/RaldaNor", "location-list")

    private fun locationElement(document: Document): Element? =
            XMLUtils.lastElement(document, "http://www.raldanor.com/2000/RaldaNor", "location")
}
