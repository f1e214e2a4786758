package com.raldanor.util

import java.util.Properties

/**
 * The portal's settings. A key is read from [properties], the system properties unless given,
 * else from the environment.
 */
class RaldaNorProperties @JvmOverloads constructor(private val properties: Properties = System.getProperties()) {

    enum class Strings { EF_ROOT, EF_DATA_ROOT, EF_SPOOLER_DIR, EF_TMP_DIR }

    fun optionalProperty(key: Strings): String? = property(key.name)

    fun requiredProperty(key: Strings): String =
            optionalProperty(key) ?: throw IllegalStateException("The property ${key.name} is not set")

    internal fun property(name: String): String? = properties.getProperty(name) ?: System.getenv(name)
}
