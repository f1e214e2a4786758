/*
 * Builds DOM documents from SAX input sources through one preconfigured DocumentBuilderFactory,
 * giving each new builder the configured entity resolver and error handler. The init block sets
 * the factory flags once at construction, and these flags then hold for every later parse. Before
 * parsing, the source's system id goes through XMLUtils.resolveSystemId, so a bare path becomes a
 * file: URL. A failure to create a builder is logged and rethrown as SAXException.
 */
package com.raldanor.xml

import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.RaldaNorProperties.Strings.EF_DATA_ROOT
import com.raldanor.util.RaldaNorProperties.Strings.EF_ROOT
import com.raldanor.util.StringExpander
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import mu.KotlinLogging
import org.w3c.dom.Document
import org.xml.sax.ErrorHandler
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

private val log=KotlinLogging.logger {}

class JAXPParser(
    val entityResolver: EntityResolver2,
    val factory:DocumentBuilderFactory,
    val errorHandler: ErrorHandler,
):DocParser {
    constructor(entityResolver: EntityResolver2):this(entityResolver,  DocumentBuilderFactory.newInstance(), DefaultErrorLogger())
    constructor(efRoot: String, efDataRoot: String, stringExpander: StringExpander):this(JAXPEntityResolver(efRoot, efDataRoot, stringExpander))
    /**
     * Resolves inside the roots of the portal's settings, as the container builds it.
     */
    constructor():this(RaldaNorProperties().requiredProperty(EF_ROOT), RaldaNorProperties().requiredProperty(EF_DATA_ROOT), StringExpander())
    /**
     * This changes the factory object the caller passed in, not a copy.
     */
    init {
        // Entity references stay in the tree as reference nodes instead of being replaced by their
        // text.
        factory.isExpandEntityReferences=false
        factory.isNamespaceAware=true
        // XInclude processing needs namespace awareness, which the line above turns on.
        factory.isXIncludeAware=true
        factory.isValidating=false
    }
    @Throws(SAXException::class, IOException::class)
    override fun parse(source:InputSource): Document {
        try {
            // A fresh builder on each call, so the handler and resolver set below belong to this
            // parse only.
            val builder = factory.newDocumentBuilder()

            builder.setErrorHandler(errorHandler)
            builder.setEntityResolver(entityResolver)

            // A null system id leaves the source untouched; "C:\data\a.xml" becomes
            // "file:C:/data/a.xml".
            resolveSystemId(source.systemId)?.let { source.systemId=it }

            return builder.parse(source)
        } catch (pce:ParserConfigurationException) {
            log.error(pce) {"Unable to create document"}
            // Wrapped so callers only deal with the exceptions parse declares.
            throw SAXException("Unable to create document", pce)
        }
    }

    private fun resolveSystemId(systemId:String?): String? {
        return XMLUtils.resolveSystemId(systemId)
   }
}
