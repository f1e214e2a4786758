package com.raldanor.source

/**
 * Creates the [Source] of a system id.
 */
interface SourceFactory {
    @Throws(SourceCreateException::class)
    fun create(systemId: String): Source

    class SourceCreateException(message: String, cause: Throwable? = null) : Exception(message, cause)
}
