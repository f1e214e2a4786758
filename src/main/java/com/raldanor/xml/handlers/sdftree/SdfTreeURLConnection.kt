/*
 * Presents a directory as an XML document made of XInclude references. getInputStream turns the
 * connection's URL into an SdfTreeDescriptor and builds an ef:folder root carrying id, hidden, an
 * optional class and a name. It then adds one xi:include per listed child and returns the
 * serialized bytes. connect does nothing, so all the work happens when the stream is requested.
 */
package com.raldanor.xml.handlers.sdftree

import com.raldanor.xml.XMLUtils
import com.raldanor.xml.document
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.URL
import java.net.URLConnection
import org.w3c.dom.Document

class SdfTreeURLConnection(url: URL) : URLConnection(url) {
    override fun connect() = Unit

    override fun getInputStream(): InputStream {
        val descriptor = url.descriptor()
        val document = document(xmlUtils()) {
            root("http://www.raldanor.com/2000/RaldaNor", "ef:folder") {

                attribute("id", descriptor.id)
                attribute("hidden", descriptor.hidden)

                val class_ = descriptor.cssClass

                // The class attribute is left out when the value is null, empty or whitespace
                // only.
                if (!class_.isNullOrBlank()) {
                    attribute("class", class_)
                }

                element("http://www.raldanor.com/2000/RaldaNor", "ef:name") {
                    text(descriptor.name)
                }

                // Children keep the descriptor's filtered, sorted order. Files are referenced with
                // the file scheme and directories with the sdftree scheme.
                descriptor.children.forEach { child ->
                    element("http://www.w3.org/2001/XInclude", "xi:include") {
                        attribute(
                            "href",
                            "${if (child.isFile) "file" else "sdftree"}://${child.absolutePath}"
                        )
                        // XInclude uses this fallback text in place of a child that cannot be
                        // loaded.
                        element("http://www.w3.org/2001/XInclude", "xi:fallback") {
                            text("Unable to load automatically included ${if (child.isFile) "file" else "folder"}")
                        }
                    }
                }
            }
        }

        // The whole document is serialized into memory and handed back as a byte array stream.
        return document.toByteArray()
    }

    private fun Document.toByteArray() =
        ByteArrayInputStream(xmlUtils().toByteArray(this, false))

    /**
     * Each call builds a new descriptor, so settings and children are read again every time.
     */
    fun URL.descriptor() =
        SdfTreeDescriptor(this)

    private fun xmlUtils() = XMLUtils

    override fun getContentType() = "text/xml"
}
