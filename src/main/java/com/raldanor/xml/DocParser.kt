package com.raldanor.xml

import java.io.IOException
import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Parses XML into a DOM document.
 */
interface DocParser {
    @Throws(SAXException::class, IOException::class)
    fun parse(source: InputSource): Document

    /**
     * A new empty document.
     */
    fun newDocument(): Document = XMLUtils.newDocument()
}
