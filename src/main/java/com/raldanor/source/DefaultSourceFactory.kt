package com.raldanor.source

import com.raldanor.source.SourceFactory.SourceCreateException
import java.io.File
import java.io.InputStream
import java.net.URI

/**
 * Creates sources of files from plain paths and `file:` URLs, and of folders from `sdftree:` URLs.
 */
class DefaultSourceFactory : SourceFactory {
    override fun create(systemId: String): Source {
        val path = if (systemId.startsWith("file:") || systemId.startsWith("sdftree:")) {
            // An opaque URL such as "file:a.xml" has no URI path and keeps what follows the colon.
            runCatching { URI(systemId).path }.getOrNull() ?: systemId.substringAfter(':')
        } else {
            systemId
        }
        return File(path).takeIf { it.exists() }?.let(::FileSource)
            ?: throw SourceCreateException("No file at ($systemId)")
    }

    /**
     * Has changed when the file's modification time is no longer the one it had when created.
     */
    private class FileSource(private val file: File) : Source {
        private val lastModified = file.lastModified()

        override fun inputStream(): InputStream = file.inputStream()

        override fun wasModified() = file.lastModified() != lastModified

        override fun toString() = file.path
    }
}
