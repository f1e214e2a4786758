/*
 * Parses a service definition file from disk and hands the document to a ServiceDefinitionLoader
 * built per call, sharing this loader's properties, expander and file system. Includes are parsed
 * with the same parser. The default parser takes the expanded root and data-root properties, so
 * building with defaults throws when either is unset.
 */
package com.raldanor.service

import com.raldanor.util.FileSystem
import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.RaldaNorProperties.Strings
import com.raldanor.util.StringExpander
import com.raldanor.xml.DocParser
import com.raldanor.xml.JAXPParser
import java.io.File
import java.io.IOException
import org.xml.sax.InputSource
import org.xml.sax.SAXException

/**
 * Loads service definition files from disk. An included file is resolved against the folder of
 * the file that includes it, and must parse.
 */
class FileServiceDefinitionLoader @JvmOverloads constructor(
        private val raldaNorProperties: RaldaNorProperties = RaldaNorProperties(),
        private val stringExpander: StringExpander = StringExpander(raldaNorProperties),
        private val fileSystem: FileSystem = FileSystem,
        private val parser: DocParser = JAXPParser(
                stringExpander.expandNotNull(raldaNorProperties.requiredProperty(Strings.EF_ROOT)),
                stringExpander.expandNotNull(raldaNorProperties.requiredProperty(Strings.EF_DATA_ROOT)),
                stringExpander)
) {
    @Throws(SAXException::class, IOException::class, ServiceDefinitionLoader.DuplicateServiceException::class)
    fun load(file: File): ServiceDefinition = object : ServiceDefinitionLoader {
        override val stringExpander = this@FileServiceDefinitionLoader.stringExpander
        override val raldaNorProperties = this@FileServiceDefinitionLoader.raldaNorProperties
        override val fileSystem = this@FileServiceDefinitionLoader.fileSystem
        // The include is parsed and the document dropped, so resolving only checks that it parses;
        // paths resolve beside the file given to load.
        override val dependencyResolver = DependencyResolver { parse(file.resolveSibling(it)) }
        override fun describe() = file.path
    }.load(parse(file))

    /**
     * The file URI becomes the system id, giving the parser a base for relative references.
     */
    private fun parse(file: File) = parser.parse(InputSource(file.toURI().toString()))
}
