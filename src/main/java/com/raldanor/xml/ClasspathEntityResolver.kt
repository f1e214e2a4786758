package com.raldanor.xml

import java.io.InputStream
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource

/**
 * A [EntityResolver] that resolves external references from locally available resources.
 */
internal class ClasspathEntityResolver : EntityResolver {

    /**
     * Returns an [InputSource] for the external reference, or null if the system id is null or blank
     * so that the default resolving procedure continues.
     *
     * @param publicId The public id of the document, can be null.
     * @param systemId The system id that represents the external reference.
     */
    override fun resolveEntity(publicId: String?, systemId: String?): InputSource? =
            if (systemId.isNullOrBlank()) null else getInputSource(publicId, systemId)

    /**
     * Gets the [InputSource] object for the given parameters. Its byte stream is null if there is
     * no local resource available.
     *
     * @param publicId The public id of the document.
     * @param systemId The system id that represents the external reference.
     */
    private fun getInputSource(publicId: String?, systemId: String): InputSource =
            with(InputSource(getResourceStream(systemId))) {
                // When no local resource is found the byte stream is null, and the parser then
                // opens the system id itself. The ids are set in both cases so that lookup and
                // error locations keep the original reference.
                this.publicId = publicId
                this.systemId = systemId
                this
            }

    /**
     * Gets the resource object for the file name of the system id that represents the external reference.
     * First tries to get the resource relative to this package. If the resource could not
     * be found tries to get the resource in the root directory of the classpath.
     *
     * @param systemId The system id that represents the external reference.
     * @return The resource as [InputStream] if it could be found, null otherwise.
     */
    private fun getResourceStream(systemId: String): InputStream? {
        // Only the last path segment is looked up, so "schemas/v1/types.xsd" becomes "types.xsd".
        // A system id without "/" is used whole.
        val systemIdFileName = systemId.substringAfterLast("/")
        // A name without a leading slash is resolved relative to this class's package. The "/"
        // form is resolved from the classpath root, which is the fallback.
        return getResourceAsStream(systemIdFileName) ?: getResourceAsStream("/$systemIdFileName")
    }

    private fun getResourceAsStream(name: String): InputStream? = javaClass.getResourceAsStream(name)
}
