/*
 * Reads a directory's settings and works out which of its entries should be included. Construction
 * first checks that the path exists, is a directory and is readable. It then loads key-value
 * settings from a ".effolder" file inside it, when that file is readable, and name, id, hidden and
 * cssClass come from those settings with fallbacks. The child list is built lazily on first
 * access: entries are filtered by readability, hidden flag, ".efignore" patterns and type, and
 * then sorted.
 */
package com.raldanor.xml.handlers.sdftree

import com.raldanor.util.FileSystem
import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.math.BigInteger
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset
import java.text.Collator
import java.util.Properties
import java.util.Random

class SdfTreeDescriptor(
    private val directory: File,
    private val fileSystem: FileSystem = FileSystem,
    private val helper: Helper = Helper
) {
    /**
     * The checks run in this order, so a missing path reports only that it does not exist.
     */
    private val properties = run {
        if (!directory.exists()) {
            throw IOException("Unable to include (${directory.path}): it does not exists.")
        }
        if (!directory.isDirectory) {
            throw IOException("Unable to include (${directory.path}): it is not a directory.")
        }
        if (!directory.canRead()) {
            throw IOException("Unable to include (${directory.path}): it is not a readable.")
        }
        helper.properties().also { properties ->
            val descriptor = fileSystem.child(directory, ".effolder")

            if (fileSystem.isReadableFile(descriptor)) {
                fileSystem.inputStream(descriptor).use {
                    properties.load(it)
                }
            }
        }
    }

    /**
     * Percent escapes in the URL path are decoded with the platform default charset, so an encoded
     * space in the path becomes a space in the file name. A plus sign stays a plus sign.
     */
    @Throws(UnsupportedEncodingException::class)
    constructor(
        url: URL
    ) : this(File(URLDecoder.decode(url.path.replace("+", "%2B"), Charset.defaultCharset().name())))

    /**
     * Uses the directory's own name when the settings have no "name" key.
     */
    val name: String = properties.getProperty("name", directory.name)

    /**
     * The fallback is computed before the lookup, and each descriptor draws a fresh random number.
     * Two descriptors of the same directory without an "id" setting therefore get different ids.
     */
    val id: String = properties.getProperty("id", defaultFolderId())

    /**
     * Kept as the raw setting string; nothing checks that it reads "true" or "false".
     */
    val hidden: String = properties.getProperty("hidden", "false")

    val cssClass: String? = properties.getProperty("class")

    /**
     * A random non-negative integer below 2^64 is appended with no separator, so a directory "my
     * docs" gives "efautofolder_my+docs" followed by digits.
     */
    private fun defaultFolderId() =
        "efautofolder_${xmlSafe(directory.name)}${BigInteger(64, Random())}"

    private fun xmlSafe(unsafe: String) = URLEncoder.encode(unsafe, Charset.defaultCharset().name())

    /**
     * listFiles returns null when the directory cannot be listed, and that case yields an empty
     * list.
     */
    val children: List<File> by lazy {
        directory.listFiles(fileFilter(ignores()))
            ?.sortedWith(comparator())
            ?.toList()
            ?: emptyList()
    }

    /**
     * Each non-empty line of ".efignore" is treated as a regular expression.
     */
    private fun ignores(): List<String> =
        fileSystem.readNotEmptyLines(fileSystem.child(directory, ".efignore"))

    private fun fileFilter(ignores: List<String>): FileFilter =
        FileFilter { file ->
            when {
                // Unreadable and hidden entries are rejected before the ignore patterns are tried.
                // Directories are then kept whatever their name, while plain files need an ".xml"
                // suffix.
                !file.canRead() -> false
                file.isHidden -> false
                with(helper) { file.isIgnored(ignores) } -> false
                file.isDirectory -> true
                file.name.endsWith(".xml") -> true
                else -> false
            }
        }

    private fun comparator(): Comparator<File> {
        // toBoolean is true only for "true" in any case, so any other value turns off grouping
        // directories first.
        val property = properties.getProperty("directoryFirst", "true")
        return comparator(property.toBoolean())
    }

    private fun comparator(directoryFirst: Boolean): Comparator<File> = FileComparator(directoryFirst)

    private class FileComparator(private val directoryFirst: Boolean) : Comparator<File> {
        override fun compare(o1: File, o2: File) = when {
            // When exactly one of the two is a directory, that one sorts first. Otherwise names
            // are compared with the default locale's collator.
            directoryFirst && o1.isDirectory != o2.isDirectory -> {
                if (o1.isDirectory) -1 else 1
            }
            else -> {
                COLLATOR.compare(o1.name, o2.name)
            }
        }

        companion object {
            private val COLLATOR = Collator.getInstance()
        }
    }

    object Helper {
        fun properties(): Properties = Properties()

        /**
         * matches needs the whole name to match, so the pattern "foo" ignores "foo" but not
         * "foo.xml".
         */
        fun File.isIgnored(patterns: List<String>): Boolean = patterns.any { pattern ->
            Regex(pattern).matches(name)
        }
    }
}
