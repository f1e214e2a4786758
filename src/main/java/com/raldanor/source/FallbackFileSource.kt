package com.raldanor.source

import com.raldanor.source.SourceFactory.SourceCreateException
import java.io.File
import java.io.InputStream

/**
 * The source of [primary] when that file exists, else of [fallback]; it has changed when the file it
 * reads has, or when [primary] has come or gone.
 */
class FallbackFileSource @Throws(SourceCreateException::class) constructor(
    private val primary: File,
    private val fallback: File,
) : Source {
    private val usesPrimary = primary.isFile
    private val file = if (usesPrimary) primary else fallback
    private val lastModified = file.lastModified()

    init {
        if (!file.isFile) throw SourceCreateException("Neither ($primary) nor ($fallback) exists")
    }

    override fun inputStream(): InputStream = file.inputStream()

    override fun wasModified() = primary.isFile != usesPrimary || file.lastModified() != lastModified

    override fun toString() = file.path
}
