package com.raldanor.util

/**
 * Replaces each `${NAME}` by the value of the property NAME; one with no value is left as written.
 */
class StringExpander @JvmOverloads constructor(private val properties: RaldaNorProperties = RaldaNorProperties()) {

    fun expand(text: String?): String? = text?.let(::expandNotNull)

    fun expandNotNull(text: String): String =
            PLACEHOLDER.replace(text) { properties.property(it.groupValues[1]) ?: it.value }

    private companion object {
        val PLACEHOLDER = Regex("""\$\{([^}]+)}""")
    }
}
