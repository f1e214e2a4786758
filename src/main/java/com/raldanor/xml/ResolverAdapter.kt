/*
 * Adapts a javax.xml.transform URIResolver to the SAX EntityResolver2 interface, so the same
 * resolver can serve both transforms and parsers. The four-argument resolveEntity passes systemId
 * and baseURI to the URIResolver and turns the Source it returns into an InputSource. A null
 * result tells the parser to fall back to its default resolution.
 */
package com.raldanor.xml

import java.io.IOException
import javax.xml.transform.Source
import javax.xml.transform.TransformerException
import javax.xml.transform.URIResolver
import javax.xml.transform.sax.SAXSource
import mu.KotlinLogging
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

private val log=KotlinLogging.logger {}

class ResolverAdapter(private val itsResolver: URIResolver): EntityResolver2 {
    /**
     * External subsets are not supported; always returns null.
     */
    override fun getExternalSubset(name:String?, baseURI:String?): InputSource? {
        return null
    }

    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(name:String?, publicId:String?, baseURI:String?, systemId:String?): InputSource? {
        return try {
            // A null Source from the resolver gives null.
            itsResolver.resolve(systemId, baseURI)?.let {
                // The conversion may yield null for a Source it cannot handle; that is logged and
                // null is returned.
                sourceToInputSource(it).also { source ->
                    if (source==null) log.warn{"Could not convert <$it> to InputSource"}
                }
            }
        } catch (e:TransformerException) {
            // Unwraps the cause so SAX and I/O failures reach the parser with their own type.
            throw when (val cause=e.cause) {
                is SAXException -> cause
                is IOException  -> cause
                else  ->  SAXException(e)
            }
        }
    }

    private fun sourceToInputSource(source:Source) = SAXSource.sourceToInputSource(source)

    /**
     * The two-argument form passes no name or base URI.
     */
    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(publicId:String?, systemId:String?) = resolveEntity(null, publicId, null, systemId)

}
