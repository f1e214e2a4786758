package com.raldanor.source

/**
 * A [Source] that is read from [main] and has changed when [main] or any source added to it has.
 */
class CompositeSource(private val main: Source) : Source {
    private val sources = mutableListOf(main)

    fun add(source: Source) {
        sources += source
    }

    override fun inputStream() = main.inputStream()

    override fun wasModified() = sources.any { it.wasModified() }

    override fun toString() = main.toString()
}
