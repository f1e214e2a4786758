/*
 * DOM helpers that turn system ids into URLs, serialise nodes to UTF-8 strings or bytes through an
 * identity Transformer, create empty documents, and list elements by namespace and local name. One
 * TransformerFactory is shared, and each serialisation gets a new Transformer from it.
 * nodeToString and documentToString both go through toByteArray and nodeToStream.
 */
package com.raldanor.xml

import java.io.ByteArrayOutputStream
import java.io.IOException
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.parsers.ParserConfigurationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerException
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import kotlin.text.Charsets

object XMLUtils {
    private val transformerFactory=TransformerFactory.newInstance()

    fun resolveSystemId(systemId:String?):String? {
        // Null passes through, so callers can hand over an unset system id.
        if (systemId==null) return systemId

        return systemId.replace('\\', '/').let {
            when {
                it.indexOf("://")==-1 && !it.startsWith("file:")  -> "file:$it"
                else                                              -> it
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    @Throws(TransformerException::class, IOException::class)
    fun nodeToString(node: Node?, omitXmlDeclaration: Boolean = true): String {
        // A null node gives an empty string instead of null.
        return toByteArray(node, omitXmlDeclaration)?.let{String(it, Charsets.UTF_8)}.orEmpty()
    }

    @JvmStatic
    @Throws(TransformerException::class, IOException::class)
    fun documentToString(document: Document): String = nodeToString(document)

    private fun nodeToStream(node: Node, result: StreamResult, omitXmlDeclaration: Boolean) {
        transformerFactory.newTransformer().apply {
            // With the default of true, the "<?xml ...?>" declaration is left out.
            setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, if (omitXmlDeclaration) "yes" else "no")
        }.transform(DOMSource(node), result)
    }

    fun toByteArray(node: Node?, omitXmlDeclaration: Boolean): ByteArray? {
        return node?.let{
            ByteArrayOutputStream().apply{
                nodeToStream(node, StreamResult(this), omitXmlDeclaration)
            }.toByteArray()
        }
    }

    @Throws(ParserConfigurationException::class)
    fun newDocument(): Document {
        return DocumentBuilderFactory.newInstance().let {
            it.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
            it.isXIncludeAware = false
            it.isExpandEntityReferences = false
            it.newDocumentBuilder().newDocument()
        }
    }

    fun elements(element: Element, namespace: String, localName: String): List<Element> {
         val nodeList=element.getElementsByTagNameNS(namespace, localName)
        // NodeList indexes start at 0, so the range 1..length maps to item(it-1). An empty list
        // gives an empty range and therefore an empty result. Matches are descendants only, in
        // document order.
        return (1..nodeList.length).map{nodeList.item(it-1) as Element}
    }

    fun lastElement(document: Document, namespace:String, localName:String): Element? {
        val nodeList=document.getElementsByTagNameNS(namespace, localName)
        return when {
            // The last match in document order, or null when there is none.
            nodeList.length>0 -> nodeList.item(nodeList.length-1) as Element
            else -> null
        }
    }

    /**
     * Walks parentNode links up to the top and keeps only element nodes that pass the predicate,
     * which skips the Document node. The list is then reversed, so it runs from the outermost
     * element down to the direct parent. The default predicate keeps every element.
     */
    fun Element.ancestorElements(predicate: (Element)->Boolean={true}): List<Element> {
        var parent: Node? = parentNode
        val result=mutableListOf<Element>()
        while (parent!=null) {
            if (parent.nodeType==Node.ELEMENT_NODE && predicate(parent as Element)) result.add(parent)
            parent=parent.parentNode
        }
         return result.reversed()
    }
}
