/*
 * Loads a document for the cache from a system id. The id becomes a Source through the factory,
 * its stream is opened and wrapped in an InputSource that carries the id, and the stream is
 * parsed. The parser gets the configured entity resolver wrapped so that each resolved entity's
 * system id goes to a listener, which creates a Source for it and adds it to a CompositeSource
 * built around the main source. The entry returned pairs that composite with the parsed document.
 * IO, SAX and source-creation failures become DocumentCreateException, and any other failure is
 * rethrown unchanged.
 */
package com.raldanor.xml

import com.raldanor.source.CompositeSource
import com.raldanor.source.Source
import com.raldanor.source.SourceFactory
import com.raldanor.source.SourceFactory.SourceCreateException

import java.io.IOException
import java.io.InputStream

import mu.KotlinLogging

import org.w3c.dom.Document
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.ext.EntityResolver2

private val documentLoaderLog = KotlinLogging.logger {}


class JAXPDocumentLoader
(
    private val resolver: EntityResolver2,
    private val sourceFactory: SourceFactory
) : DefaultDocumentCache.DocumentLoader<JAXPDocumentLoader.SourceEntry> {

    // Steps run in a fixed order: the source is created, then its stream is opened, and `use`
    // closes the stream after parsing whether or not parsing throws. A fresh composite is made for
    // each load, so dependencies found while parsing land only in this document's composite.
    override fun loadDocument(systemId: String): SourceEntry =
        systemId
            .let(::getSource)
            .let { source -> source to getInputStream(source)  }
            .let { pair -> pair.second.use { stream ->
                stream.createInputSource(systemId)
                    .parse(pair.first.createComposite()) } }

    // A new parser is built for every parse because its listener is tied to one composite.
    private fun parser(listener: DependencyListener): DocParser =
        JAXPParser(ResolverWrapper(resolver, listener))

    private fun InputSource.parse(sources: CompositeSource) =
        sources
            .dependencyListener()
            .let(::parser)
            .runCatching { parse(this@parse) }
            .onFailure {
                // IOException and SAXException are wrapped with the composite in the message;
                // runCatching would otherwise swallow them, so every failure is rethrown here
                // before getOrThrow.
                when (it) {
                    is IOException ->
                        throw DocumentCreateException(
                            "Error parsing Source ($sources)",
                            it)
                    is SAXException ->
                        throw DocumentCreateException(
                            "Error parsing Source ($sources)",
                            it)
                    else -> throw it
                }
            }
            .map {  SourceEntry(sources, it) }
            .getOrThrow()

    fun CompositeSource.dependencyListener() =
        CompositeSourceDependencyListener(this, sourceFactory)


    fun InputStream.createInputSource(systemId: String) =
        InputSource(this).also { it.systemId = systemId }

    @Throws(DocumentCreateException::class)
    private fun getInputStream(source: Source)
        = runCatching {
            // Only IOException is turned into DocumentCreateException; any other failure from
            // opening the stream propagates as is.
            source.inputStream()
    }.onFailure {
            when(it) {
                is IOException -> throw DocumentCreateException(
                    "Error opening Source ($source)", it)
                else -> throw it
            }
        }
        .getOrThrow()

    @Throws(DocumentCreateException::class)
    private fun getSource(systemId: String) =
        runCatching {
            sourceFactory.create(systemId)
        }
        .onFailure {
            // A SourceCreateException and a null result from the factory both end in
            // DocumentCreateException with the same message, so callers cannot tell them apart by
            // text.
            when (it) {
                is SourceCreateException -> throw DocumentCreateException(
                    "Unable to load Document from '$systemId'", it)
                else -> throw it
            }
        }
        .getOrThrow()
        ?: throw DocumentCreateException(
                "Unable to load Document from '$systemId'")



    fun Source.createComposite() = CompositeSource(this)

    interface DependencyListener {

        @Throws(SAXException::class, IOException::class)
        fun addDependency(systemId: String)
    }

    class CompositeSourceDependencyListener
    (
        private val sources: CompositeSource,
        private val sourceFactory: SourceFactory
    ) : DependencyListener {

        // Called by ResolverWrapper once for each entity the delegate resolver returns with a
        // system id.
        override fun addDependency(systemId: String) {
            documentLoaderLog.debug { "document ($sources) depends on SystemID ($systemId)" }
            val source =
                runCatching {
                    sourceFactory.create(systemId)
                }
                .onFailure {
                    // SourceCreateException is rethrown as SAXException because addDependency may
                    // only declare SAXException and IOException, matching the resolver methods
                    // that call it.
                    when(it) {
                        is SourceCreateException ->
                            throw SAXException(
                                "Error loading ($systemId)",
                                it)
                        else -> throw it
                    }
                }
                .getOrThrow()


            // Each resolved entity is added as it is met, so a system id resolved twice is added
            // twice unless the composite ignores repeats.
            sources.add(source)
        }
    }

    // Reports to the listener the system ID of every entity the delegate resolves, so the
    // composite source gathers each included file. A null result, or one without a system id (a
    // refused entity, which the parser then fails to open), is passed back without being reported.
    class ResolverWrapper
    (
        private val resolver: EntityResolver2,
        private val listener: DependencyListener
    ) : EntityResolver2 {

        @Throws(SAXException::class, IOException::class)
        override fun getExternalSubset(name: String?, baseURI: String?): InputSource? =
            resolver.getExternalSubset(name, baseURI)

        @Throws(SAXException::class, IOException::class)
        override fun resolveEntity(name: String?, publicId: String?, baseURI: String?, systemId: String?)  =
            resolver.resolveEntity(name, publicId, baseURI, systemId)
                ?.apply { addDependency(this) }

        private fun addDependency(source: InputSource) =
            source.systemId?.let(listener::addDependency)

        @Throws(SAXException::class, IOException::class)
        override fun resolveEntity(publicId: String?, systemId: String?) =
            resolver.resolveEntity(publicId, systemId)
                ?.apply { addDependency(this) }
    }

    data class SourceEntry
    (
            private val source: Source,
            private val document: Document
    ) : DefaultDocumentCache.DocumentEntry {

        // Change detection is left entirely to the composite source, so the cache sees a change
        // whenever wasModified reports one.
        override fun hasChanged() = source.wasModified()

        override fun document() = document

        override fun toString() = "Document($source)"
    }
}
