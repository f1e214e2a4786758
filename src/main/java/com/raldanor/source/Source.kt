package com.raldanor.source

import java.io.IOException
import java.io.InputStream

/**
 * Something a document is read from, which can tell when it has changed.
 */
interface Source {
    @Throws(IOException::class)
    fun inputStream(): InputStream

    /**
     * The same as [inputStream], for Java callers.
     */
    @Throws(IOException::class)
    fun getInputStream(): InputStream = inputStream()

    /**
     * @return true if the source has changed since it was created.
     */
    fun wasModified(): Boolean
}
