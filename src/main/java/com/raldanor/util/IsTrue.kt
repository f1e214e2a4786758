package com.raldanor.util

/**
 * True for "true" in any case, with blanks around it or not.
 */
fun String?.isTrue(): Boolean = this?.trim().equals("true", ignoreCase = true)
