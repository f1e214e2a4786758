/*
 * Checks XML loading through DefaultDocumentCache, which wraps a JAXPDocumentLoader whose
 * JAXPEntityResolver is given the temporary folder and its data subfolder. Tests write documents
 * under data, often one that only XIncludes another file. They load these through the cache and
 * check which references resolve, which are refused with DocumentCreateException, and when a
 * cached document is rebuilt. The resolver classes are also called directly, with file URLs, a
 * malformed base and the nulls a parser hands over.
 */
package com.raldanor.xml

import com.raldanor.source.DefaultSourceFactory
import com.raldanor.util.RaldaNorProperties
import com.raldanor.util.StringExpander
import java.io.File
import java.io.StringReader
import java.util.Properties
import javax.xml.transform.TransformerException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.ext.EntityResolver2

class XmlReadingTest {
    @TempDir
    lateinit var root: File

    /**
     * Lazy, because JUnit sets root only after construction.
     */
    private val data by lazy { File(root, "data") }
    private val expander = StringExpander(RaldaNorProperties(Properties()))
    private val cache by lazy {
        DefaultDocumentCache(JAXPDocumentLoader(JAXPEntityResolver(root.path, data.path, expander), DefaultSourceFactory()))
    }

    private fun write(file: File, text: String) = file.apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Writes a document under data that XIncludes href, and returns its path, which is the key the
     * cache is asked with.
     */
    private fun including(name: String, href: String) =
            write(File(data, name), """<doc xmlns:xi="http://www.w3.org/2001/XInclude"><xi:include href="$href"/></doc>""").path

    @Test
    fun `an XInclude inside the allowed roots loads and is cached until it changes, one outside is refused`() {
        val part = write(File(data, "part.xml"), "<part>one</part>")
        val doc = including("doc.xml", "part.xml")
        assertEquals("one", cache.getDocument(doc).documentElement.textContent)
        // An unchanged file yields the same cached Document object.
        assertSame(cache.getDocument(doc), cache.getDocument(doc))

        part.writeText("<part>two</part>")
        // Moving the timestamp 2 s forward makes the change visible even where file times are
        // stored coarsely.
        part.setLastModified(part.lastModified() + 2000)
        assertEquals("two", cache.getDocument(doc).documentElement.textContent)

        write(File(root, "outside/part.xml"), "<part>secret</part>")
        // The relative href leaves data for root/outside, and the load is refused.
        assertThrows<DocumentCreateException> { cache.getDocument(including("outside.xml", "../outside/part.xml")) }
    }

    @Test
    fun `a DTD with a PUBLIC id loads inside the allowed roots and is refused outside them`() {
        fun doc(name: String, dtd: String) = write(File(data, name),
                """<!DOCTYPE doc PUBLIC "-//TEST//DTD Doc//EN" "$dtd"><doc>&e;</doc>""").path
        write(File(data, "in.dtd"), """<!ENTITY e "in">""")
        write(File(root, "outside/out.dtd"), """<!ENTITY e "out">""")

        // Loading succeeds, and the entity from in.dtd stays as a reference node named e under the
        // root.
        assertEquals("e", cache.getDocument(doc("in.xml", "in.dtd")).documentElement.firstChild.nodeName)
        assertThrows<DocumentCreateException> { cache.getDocument(doc("out.xml", "$root/outside/out.dtd")) }
    }

    @Test
    fun `a folder base written as a file URL resolves, and a malformed base is named in the error`() {
        val part = write(File(data, "part.xml"), "<part/>")
        val resolver = ExpandResolver(root.path, data.path, expander)
        // A base written as a folder file URL with a trailing slash resolves the name against that
        // folder.
        assertEquals("file:${part.path}", resolver.resolve("part.xml", "file:${data.path}/")?.systemId)
        // The error message names the malformed base rather than the href.
        assertEquals("Malformed URL href ::bad", assertThrows<TransformerException> { resolver.resolve("a.xml", "::bad") }.message)
    }

    @Test
    fun `the resolvers take the nulls a parser passes, no base URI and no public id`() {
        val part = write(File(data, "part.xml"), "<part/>")
        val adapter = ResolverAdapter(ExpandResolver(root.path, data.path, expander))
        assertEquals("part", JAXPParser(adapter).parse(InputSource(StringReader("<!DOCTYPE part><part/>"))).documentElement.nodeName)
        for (resolver in listOf<EntityResolver2>(adapter, JAXPEntityResolver(adapter))) {
            // With the public id null, the result is the file URL itself.
            assertEquals("file:${part.path}", resolver.resolveEntity(null, "file:${part.path}")?.systemId)
        }
    }

    @Test
    fun `an sdftree URL lists a folder as XML that XInclude reads with its files and subfolders`() {
        val folder = File(data, "folder")
        write(File(folder, ".effolder"), "name=Tools\nid=tools\nclass=wide")
        // The pattern skip.* keeps skip.xml out of the listing.
        write(File(folder, ".efignore"), "skip.*\n")
        write(File(folder, "a.xml"), "<a/>")
        write(File(folder, "skip.xml"), "<skip/>")
        write(File(folder, "notes.txt"), "notes")
        write(File(folder, "sub+1/b.xml"), "<b/>")

        val nodes = cache.getDocument(including("tree.xml", "sdftree://${folder.path}")).getElementsByTagName("*")
        val elements = List(nodes.length) { nodes.item(it) as Element }
        // Document order is the including doc, the folder and its name, then the subfolder with
        // its name and b, then a. Subfolders come before files, and neither skip.xml nor notes.txt
        // appears.
        assertEquals(listOf("doc", "folder", "name", "folder", "name", "b", "a"), elements.map { it.localName })
        // The outer folder takes its id, class and name from .effolder. The subfolder has no
        // .effolder and is named by its folder name, with the + kept.
        assertEquals(listOf("tools", "wide", "Tools", "sub+1"),
                listOf(elements[1].getAttribute("id"), elements[1].getAttribute("class"), elements[2].textContent, elements[4].textContent))
    }
}
