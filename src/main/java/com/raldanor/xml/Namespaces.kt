/*
 * Namespace URI constants for XInclude and the EF elements.
 */
package com.raldanor.xml

object Namespaces {
    const val XINCLUDE_NS = "http://www.w3.org/2001/XInclude"
    const val EF_NS = "http://www.raldanor.com/2000/RaldaNor"
}
