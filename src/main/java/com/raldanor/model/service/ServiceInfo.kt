package com.raldanor.model.service

/**
 * A service of a service definition.
 */
interface ServiceInfo {
    fun uri(): String
}
