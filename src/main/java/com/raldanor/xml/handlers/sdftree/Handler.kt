package com.raldanor.xml.handlers.sdftree

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * Opens `sdftree:` URLs: a folder seen as XML. The JDK uses it once [register] has run.
 */
class Handler : URLStreamHandler() {
    override fun openConnection(url: URL): URLConnection = SdfTreeURLConnection(url)

    companion object {
        private const val HANDLER_PACKAGES = "java.protocol.handler.pkgs"
        private const val PREFIX = "com.raldanor.xml.handlers"
        private var registered = false

        /**
         * Registers this handler through a handler factory, which works from any class loader (a
         * web application's too). If the JVM has a factory already, adds this package's parent to
         * the handler packages instead, where the JDK finds it if the system class loader sees it.
         */
        @JvmStatic
        @Synchronized
        fun register() {
            if (registered) return
            registered = true
            try {
                URL.setURLStreamHandlerFactory { protocol -> if (protocol == "sdftree") Handler() else null }
            } catch (factoryTaken: Error) {
                val packages = System.getProperty(HANDLER_PACKAGES)
                System.setProperty(HANDLER_PACKAGES, listOfNotNull(packages, PREFIX).joinToString("|"))
            }
        }
    }
}
