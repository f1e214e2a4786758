package com.raldanor.xml

/**
 * Thrown when a document can't be opened or parsed.
 */
class DocumentCreateException(message: String, cause: Throwable? = null) : Exception(message, cause)
