package com.raldanor.source

/**
 * A [Source] that is read from the first source added to it and has changed when any source added to
 * it has.
 */
class CompositeSource() : Source {
    private val sources = mutableListOf<Source>()

    constructor(main: Source) : this() {
        add(main)
    }

    fun add(source: Source) {
        sources += source
    }

    override fun inputStream() = sources.first().inputStream()

    override fun wasModified() = sources.any { it.wasModified() }

    override fun toString() = sources.firstOrNull().toString()
}
