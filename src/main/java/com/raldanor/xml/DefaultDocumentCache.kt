package com.raldanor.xml

import com.raldanor.source.SourceFactory
import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.RaldaNorProperties.Strings.EF_DATA_ROOT
import com.raldanor.util.RaldaNorProperties.Strings.EF_ROOT
import com.raldanor.util.StringExpander
import java.util.concurrent.ConcurrentHashMap
import mu.KotlinLogging
import org.w3c.dom.Document

private val log = KotlinLogging.logger { }

/**
 * The default [DocumentCache] implementation that uses [loader] to load the document from its system id.
 */
class DefaultDocumentCache(private val loader: DocumentLoader<*>) : DocumentCache {

	/**
	 * Loads through [JAXPDocumentLoader], resolving inside the roots of the portal's settings, as the
	 * container builds it.
	 */
	constructor(sourceFactory: SourceFactory) : this(JAXPDocumentLoader(JAXPEntityResolver(
		RaldaNorProperties().requiredProperty(EF_ROOT), RaldaNorProperties().requiredProperty(EF_DATA_ROOT),
		StringExpander()), sourceFactory))

	/**
	 * The cached documents by system id.
	 */
	private val cache = ConcurrentHashMap<String, DocumentEntry>()

	@Throws(DocumentCreateException::class)
	override fun getDocument(systemId: String): Document {
		// The reload runs inside computeIfPresent, so concurrent callers for one system id wait
		// for it instead of each loading. If no entry exists, computeIfPresent yields null and
		// computeIfAbsent loads. An entry inserted by another thread in between is reused without
		// loading. A DocumentCreateException from the loader propagates and leaves the map
		// unchanged.
		val entry = cache.computeIfPresent(systemId) { _, curEntry ->
			if (curEntry.hasChanged()) loader.loadDocument(systemId) else curEntry
		} ?: cache.computeIfAbsent(systemId) { loader.loadDocument(systemId) }
		return entry.document()
	}

	/**
	 * Loads documents as cache entries.
	 */
	interface DocumentLoader<DE : DocumentEntry> {

		/**
		 * Loads the document with the given [systemId] and creates a [DocumentEntry] for a cache entry.
		 *
		 * @param systemId The systemId of the document to load.
		 * @return The loaded document as a [DocumentEntry] object
		 * @throws DocumentCreateException if the document could not be loaded.
		 */
		@Throws(DocumentCreateException::class)
		fun loadDocument(systemId: String): DE
	}

	/**
	 * A single cached XML document.
	 */
	interface DocumentEntry {

		/**
		 * @return true if the XML document has changed since it was first read.
		 */
		fun hasChanged(): Boolean

		/**
		 * @return The parsed XML document.
		 */
		fun document(): Document
	}
}
