package com.raldanor.model.service

/**
 * Where and how the spoolers of a service are made.
 */
interface SpoolerInfo {
    val agentName: String
    val serverPath: String
    val agentPath: String
    val timeToLive: Long
    val type: String
    val hidden: Boolean
}
