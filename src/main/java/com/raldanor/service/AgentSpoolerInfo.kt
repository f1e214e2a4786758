/*
 * Builds an agent's spooler settings from raw strings or a DOM element, filling in defaults and
 * expanding the server path. Every public constructor funnels into the private one, which resolves
 * the values and passes them to the primary constructor, so the data class only ever holds
 * resolved values.
 */
package com.raldanor.service

import com.raldanor.model.service.SpoolerInfo
import com.raldanor.util.StringExpander
import com.raldanor.util.TTL
import com.raldanor.util.isTrue
import org.w3c.dom.Element

data class AgentSpoolerInfo(
    override val agentName: String,
    override val serverPath: String,
    override val agentPath: String,
    override val timeToLive: Long, // duration in milliseconds
    override val type: String,
    override val hidden: Boolean
) : SpoolerInfo {

    /**
     * The expander comes last here so this signature differs from the public constructor. When
     * TTL.getTime yields null, the TTL defaults to 24*60*60*1000 = 86,400,000 ms, one day.
     */
    private constructor(agentName: String,
                targetServerPath: String,
                agentPath: String?,
                timeToLive: String?,
                type: String?,
                hidden: Boolean,
                stringExpander: StringExpander) : this(agentName,
            stringExpander.expandNotNull(targetServerPath),
            if (agentPath.isNullOrBlank()) {
                // The fallback copies the server path as given, before expansion, not the expanded
                // value.
                targetServerPath
            } else {
                agentPath
            },
            TTL.getTime(timeToLive) ?: 24 * 60 * 60 * 1000L,
            if (type.isNullOrBlank()){
                "data"
            }
            else {
                // A null or blank type becomes "data".
                type.trim()
            },
            hidden)


    /**
     * A null or blank server path becomes the literal placeholder ${EF_SPOOLER_DIR}, which the
     * private constructor then passes through the expander.
     */
    constructor(stringExpander: StringExpander,
                agentName: String,
                serverPath: String?,
                agentPath: String?,
                timeToLive: String?,
                type: String?,
                hidden: Boolean) : this(agentName,
            if (serverPath.isNullOrBlank()) {
                "\${EF_SPOOLER_DIR}"
            }
            else {
                serverPath
            },
            agentPath,
            timeToLive,
            type,
            hidden,
            stringExpander)

    constructor(stringExpander: StringExpander,
                agentName: String,
                serverPath: String?) : this(stringExpander, agentName, serverPath, null, null, null, false)

    /**
     * DOM getAttribute returns an empty string for a missing attribute, so absent attributes fall
     * into the blank-value defaults.
     */
    constructor(stringExpander: StringExpander,
                agentName: String,
                spoolerElement: Element) : this(
        stringExpander,
        agentName,
        spoolerElement.getAttribute("server"),
        spoolerElement.getAttribute("agent"),
        spoolerElement.getAttribute("ttl"),
        spoolerElement.getAttribute("type"),
        spoolerElement.getAttribute("hidden").isTrue()
    )
}
