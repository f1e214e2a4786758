package com.raldanor.xml

import com.raldanor.util.StringExpander

import java.io.IOException

import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

/**
 * {@code EntityResolver} that resolves entities through an expanding resolver
 * and, when a public ID is given, through the classpath.
 */
class JAXPEntityResolver(private val expandResolver: EntityResolver2) : EntityResolver2 {

    /**
     * {@code EntityResolver} that searches in the current classpath.
     */
    private val classpathResolver: EntityResolver = ClasspathEntityResolver()

    /**
     * @param efRoot       The root of the current EF installation.
     * @param efDataRoot   The data root of the current EF installation.
     * @param stringExpander  The {@code StringExpander} that will be used to expand system IDs.
     */
    constructor(efRoot: String, efDataRoot: String, stringExpander: StringExpander) : this(ResolverAdapter(ExpandResolver(efRoot, efDataRoot, stringExpander)))

    /**
     * Allows the application to resolve external entities.
     * First, the entity is resolved by the expanding resolver. If a
     * public ID is given, the classpath resolver is tried with it, and
     * the expanded source is used when the classpath cannot resolve it.
     *
     * @param name     The name of the entity that is being referenced.
     * @param publicId The public ID associated with the entity.
     * @param baseURI  The base URI for resolving the system ID.
     * @param systemId The system ID.
     * @return An InputSource object describing the entity.
     * @throws SAXException Thrown when the resolution fails.
     */
    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String?): InputSource? {
        // The expanding resolver always runs first. Its system ID, when present, replaces the raw
        // one for the classpath lookup.
        val source = expandResolver.resolveEntity(name, publicId, baseURI, systemId)
        // With a public ID, a classpath match wins. Otherwise the expanded source is returned,
        // which may itself be null.
        return when (publicId) {
            null -> source
            else -> classpathResolver.resolveEntity(
                publicId,
                source?.systemId ?: systemId)?.takeIf { it.byteStream != null } ?: source
        }
    }

    /**
     * The two-argument form has no entity name or base URI, so both are passed as null.
     */
    @Throws(SAXException::class, IOException::class)
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource? =
        resolveEntity(null, publicId, null, systemId)

    /**
     * No external subset is ever supplied, so a document without a DOCTYPE gets none from this
     * resolver.
     */
    override fun getExternalSubset(name: String?, baseURI: String?): InputSource? = null


}
