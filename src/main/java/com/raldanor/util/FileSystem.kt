package com.raldanor.util

import java.io.File
import java.io.InputStream

/**
 * The file operations of the kernel's Kotlin code.
 */
object FileSystem {

    /**
     * The temporary folder: [efTmpDir] when set, else `tmp` under [efRoot].
     */
    fun efTmpDir(efRoot: String, efTmpDir: String?): File =
            if (efTmpDir.isNullOrBlank()) File(efRoot, "tmp") else File(efTmpDir)

    fun child(directory: File, name: String) = File(directory, name)

    fun isReadableFile(file: File) = file.isFile && file.canRead()

    fun inputStream(file: File): InputStream = file.inputStream()

    /**
     * The lines of [file] that are not blank; none when it can't be read.
     */
    fun readNotEmptyLines(file: File): List<String> =
            if (isReadableFile(file)) file.readLines().filter { it.isNotBlank() } else emptyList()
}
