package com.raldanor.util

/**
 * Time-to-live values: a count with an optional unit (`s`, `m`, `h` or `d`; none means
 * milliseconds), or `forever`.
 */
object TTL {
    private val FORMAT = Regex("""(\d+)\s*([smhd]?)""")
    private val UNITS = mapOf("" to 1L, "s" to 1000L, "m" to 60_000L, "h" to 3_600_000L, "d" to 86_400_000L)

    /**
     * @return the time in milliseconds, [Long.MAX_VALUE] for `forever`, or null when [ttl] is
     * blank or unreadable.
     */
    @JvmStatic
    fun getTime(ttl: String?): Long? {
        val value = ttl?.trim()?.lowercase() ?: return null
        if (value == "forever") return Long.MAX_VALUE
        return FORMAT.matchEntire(value)?.let { match ->
            match.groupValues[1].toLongOrNull()?.times(UNITS.getValue(match.groupValues[2]))
        }
    }
}
