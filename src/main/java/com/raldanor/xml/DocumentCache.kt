package com.raldanor.xml

import org.w3c.dom.Document

/**
 * Represents a cache of xml documents.
 */
interface DocumentCache {

    /**
     * Gets the document with [systemID] loading it if necessary.
     * If the document has changed since it is cached, it is reloaded.
     *
     * @return The cached document.
     */
    @Throws(DocumentCreateException::class)
    fun getDocument(systemID: String): Document

    /**
     * Gets the document with [systemID] loading it if necessary.
     * If the document has changed since it is cached, it is reloaded.
     *
     * @return A clone of the cached document.
     */
    @Throws(DocumentCreateException::class)
    fun getDocumentClone(systemID: String): Document = getDocument(systemID).cloneNode(true) as Document
}
