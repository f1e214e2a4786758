package com.raldanor.xml

import org.w3c.dom.Document
import org.w3c.dom.Element

/**
 * A classical building pattern that makes use of nested method calls.
 * The use of lambdas (or function literals as Kotlin prefers to call them) with a receiver makes this
 * a type-safe builder.
 *
 * @property document The root document for building.
 *
 * @constructor Creates a [DocumentDsl] that builds into [document].
 */
@DocumentTagMarker
class DocumentDsl(val document: Document) {

    /**
     * Defines the [init]ializing process of the root element.
     *
     * @param namespace The namespace URI that this node belongs to
     * or null if it is unspecified or the elements name does not contain a prefix.
     * @param name The fully qualified name of this node.
     * @param init The functional definition of the root element building process.
     *
     * @return The instance of [ElementDsl] created and initialized.
     */
    fun root(namespace: String? = null, name: String, init: ElementDsl.() -> Unit): ElementDsl =
            element(namespace, name).let { ElementDsl(it).apply(init).also { document.appendChild(it.element) } }

    /**
     * The element is created by this document, so it can be appended anywhere in it. It stays
     * detached until its builder appends it after init has run, so init sees an element without a
     * parent. An empty-string namespace is not null and still goes through createElementNS.
     */
    private fun element(namespace: String?, name: String): Element =
            namespace
                    ?.let { document.createElementNS(it, name) }
                    ?: document.createElement(name)

    /**
     * A simple data builder for [Element]s as part of a document or another element.
     *
     * @property element The root element for building.
     *
     * @constructor Creates an [ElementDsl] from the empty [element] and fills it with content if necessary.
     */
    @DocumentTagMarker
    inner class ElementDsl(val element: Element) {

        /**
         * Defines the [init]ializing process of an arbitrary child element of this element.
         *
         * @param namespace The namespace URI that this node belongs to
         * or null if it is unspecified or the elements name does not contain a prefix.
         * @param name The fully qualified name of this node.
         * @param init The functional definition of the child element building process.
         *
         * @return The instance of [ElementDsl] created and initialized.
         */
        fun element(namespace: String?, name: String, init: ElementDsl.() -> Unit): ElementDsl =
                this@DocumentDsl.element(namespace, name)
                        .let { ElementDsl(it).apply(init).also { element.appendChild(it.element) } }

        /**
         * Adds an attribute node to an element.
         *
         * @param name The name of the attribute.
         * @param value The value of the set attribute node.
         */
        fun attribute(name: String, value: String) = element.setAttribute(name, value)

        /**
         * Adds a text node to this element.
         *
         * @param text The string node with the text content of this element.
         */
        fun text(text: String) {
            // Setting textContent replaces all children, including elements added earlier by
            // element(). Call text before adding child elements; a later call keeps only the last
            // text. An empty string leaves the element without child nodes.
            element.textContent = text
        }
    }
}

/**
 * Marks the classes of the document builder. A plain annotation: as a [DslMarker] it would keep
 * [DocumentDsl.ElementDsl.element] from creating an [DocumentDsl.ElementDsl] through its outer builder.
 */
annotation class DocumentTagMarker

/**
 * Builds a new document of [xmlUtils] with [init].
 */
fun document(xmlUtils: XMLUtils, init: DocumentDsl.() -> Unit): Document =
        xmlUtils.newDocument().also { DocumentDsl(it).init() }
