/*
 * Qualified element names and plain attribute names for SDF markup. Element names carry their
 * prefix (ef: or efactions:), so they match a node's qualified name as written, not a namespace
 * plus local name.
 */
package com.raldanor.xml

object SdfConstants {
    const val AGENT_TAG = "ef:agent"
    const val EMBED_TAG = "ef:embed"
    const val WITH_OPTION_TAG = "ef:with-option"
    const val FOLDER_TAG = "ef:folder"
    const val NAME_TAG = "ef:name"
    const val INFO_TAG = "ef:info"
    const val OPTION_TAG = "ef:option"
    const val SERVICE_TAG = "ef:service"
    const val OUTPUT_TAG = "ef:output"
    const val ID_ATTR = "id"
    const val URI_ATTR = "uri"
    const val VARIABLE_ATTR = "variable"
    const val SERVICE_PROVIDER_TAG = "ef:service-provider"
    const val SERVICE_PROVIDER_TYPE_ATTR = "type"
    const val SERVICE_PROVIDER_PLUGIN_ATTR = "plugin"
    const val EFSERVICE_LINK_LIST_TAG = "ef:service-link-list"
    const val EFACTIONS_OPEN_TAG = "efactions:open"
    const val EFACTIONS_OPEN_SDF_REF_ATTR = "sdf-ref"
}
