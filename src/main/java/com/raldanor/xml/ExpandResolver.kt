package com.raldanor.xml

import com.raldanor.util.StringExpander
import com.raldanor.xml.handlers.sdftree.Handler

import java.io.File
import java.io.IOException
import java.net.MalformedURLException
import java.net.URISyntaxException
import java.net.URL
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.util.regex.Pattern

import javax.xml.transform.Source
import javax.xml.transform.TransformerException
import javax.xml.transform.URIResolver
import javax.xml.transform.stream.StreamSource

import mu.KotlinLogging

/**
 * Logger for the expanding resolver code in this file.
 */
private val log = KotlinLogging.logger {}

/**
 * Class ExpandResolver resolves references to external entities.
 * @param efRoot Root of RaldaNor
 * @param efDataRoot Root of RaldaNor data
 * @property stringExpander Expands $ characters with string.
 */
class ExpandResolver(
    efRoot: String,
    efDataRoot: String,
    val stringExpander: StringExpander
) : URIResolver {

    /**
     * Validates paths.
     */
    private val pathValidator = PathValidator(efRoot, efDataRoot)

    /**
     * Determine if a URL matches any prefix of external addresses.
     */
    private val externalUrlGreylist = ExternalUrlGreylist();

    /**
     * Composes path.
     */
    private val pathComposer = PathComposer();

    /**
     * Helper class for URL.
     * Some URL behaviour when URL has no protocol does not work well in Java.
     */
    private val urlHelper = UrlHelper();

    init {
        // Lets the JDK open the sdftree: URLs that this resolver allows.
        Handler.register()
    }

    override fun resolve(href: String?, base: String?): Source? {
        return if (href != null) {
            val finalBase = base ?: ""
            // An empty base becomes "/", which normalize turns into a file URL for the root. A
            // relative href with no base is then composed as a file-system path under "/".
            val emptyThenSlash = if (finalBase.isEmpty()) {
                "/"
            } else {
                finalBase
            }
            // Expansion runs before the protocol, greylist and path checks, so those checks judge
            // the expanded text.
            val expandedHref = stringExpander.expandNotNull(href)
            if (href != expandedHref) {
                log.debug { "Expanded href: $expandedHref" }
            }
            // systemId may be null, and the StreamSource is still returned.
            return StreamSource(systemId(emptyThenSlash, expandedHref))
        } else {
            null
        }
    }

    /**
     * Gets a system ID from a href.
     * @param base Base.
     * @param href Href.
     * @return System ID or null.
     */
    private fun systemId(base: String, href: String): String? {
        val ctx = locationContext(base, href)
        val lc = ctx.location()
        // A greylisted href (null location) and a rejected one both give a null system ID.
        val systemId = if (lc == null || !lc.validate()) {
            null
        } else {
            lc.systemID()
        }
        log.debug { "System ID: $systemId" }
        return systemId
    }

    /**
     * Building the context parses base into a URL at once. A malformed base throws
     * TransformerException out of resolve before any location is chosen.
     */
    private fun locationContext(base: String, href: String) = LocationContext(
        pathValidator,
        pathComposer,
        externalUrlGreylist,
        urlHelper,
        base,
        href
    )

    /**
     * Address context, used to decide the location class to use.
     * @property pathValidator Validates path.
     * @property pathComposer Composes path.
     * @property externalUrlGreylist Contains URL prefixes of external addresses.
     * @property urlHelper Helps with URL.
     * @property base Base to resolve href.
     * @property href Reference to entity which resolver will try to resolve.
     */
    data class LocationContext(
        val pathValidator: PathValidator,
        val pathComposer: PathComposer,
        val externalUrlGreylist: ExternalUrlGreylist,
        val urlHelper: UrlHelper,
        val base: String,
        val href: String
    ) {
        /**
         * Base as URL wrapper.
         */
        val baseURL: UrlWrapper = urlHelper.wrapper(base)

        /**
         * Determines location.
         * @return Location.
         */
        fun location(): Location? {
            return when {
                // An empty href resolves to the base itself, validated like any other URL
                // location.
                href.isEmpty() -> Location.UrlLocation.NoHref(this)
                hasProtocol(href) -> {
                    // Greylisted hrefs get no location, so resolve returns a StreamSource with a
                    // null system ID and no warning is logged.
                    if (externalUrlGreylist.contains(href)) {
                        // Greylisted resource: no location is resolved.
                        null
                    } else {
                        // Resource needs further checks.
                        Location.UrlLocation.HrefWithProtocol(this)
                    }
                }
                isAbsolutePath(href) -> Location.UrlLocation.HrefWithAbsolutePath(this)
                // Only relative hrefs reach here. A file base resolves the href against the file
                // system, and any other base, including a relative one normalized to http, is
                // joined as a URL.
                baseURL.hasProtocol(FILE_PROTOCOL) -> Location.BaseUrlWithFileProtocol(this)
                else -> Location.UrlLocation.BaseUrlWithNoFileProtocol(this)
            }
        }

        /**
         * Determines if expression starts with protocol.
         * @param text Text to check.
         * @return True, if text starts with a protocol, otherwise false.
         */
        private fun hasProtocol(text: String): Boolean {
            return Pattern.compile("^[A-Za-z][A-Za-z0-9+.-]+:[A-Za-z0-9/]").matcher(text).find()
        }

        /**
         * Determines if href is absolute path in file-system.
         * @param href Reference to entity which resolver will try to resolve.
         * @return True, if href starts with /.
         */
        private fun isAbsolutePath(href: String): Boolean {
            return href.startsWith("/")
        }

    }

    /**
     * Class to remember location of address characteristics.
     * @property context LocationContext from which the Location is created.
     */
    sealed class Location(val context: LocationContext) {

        abstract fun validate(): Boolean

        abstract fun systemID(): String?

        /**
         * Target URL wrapper.
         */
        sealed class UrlLocation(val url: UrlWrapper, context: LocationContext): Location(context) {

            override fun validate(): Boolean {
                val validate = url.validateLocation(context.pathValidator)
                if (!validate) {
                    log.warn {
                        "Resource, base (${context.base}) href (${context.href}) url ($url), is not allowed"
                    }
                }
                return validate
            }

            /**
             * Target URL is base prepared without external resource.
             */
            class NoHref(context: LocationContext): UrlLocation(context.baseURL, context){
                override fun systemID(): String? {
                    return url.toExternalForm()
                }
            }

            /**
             * Destination of the entity is external and starts with protocol.
             * Example: href = http://external:1234/newfile.xml
             */
            class HrefWithProtocol(context: LocationContext): UrlLocation(
                context.baseURL.append(context.href),
                context
            ) {
                /**
                 * The system ID is the href as written, while validation checks the URL built from
                 * it. For an absolute href both name the same resource, and an http href that is
                 * not greylisted fails validation on protocol.
                 */
                override fun systemID() = context.href
            }

            /**
             * Destination of the entity exists in Linux or Mac file system and href starts with /.
             * Example: href = /home/ef/file.txt
             */
            class HrefWithAbsolutePath(context: LocationContext): UrlLocation(
                context.baseURL.append(context.href),
                context
            ) {
                override fun systemID(): String {
                    // The system ID always uses the file protocol, but validation checks the href
                    // joined to the base URL. With an http base that URL stays http and is
                    // rejected.
                    return "file:${context.href}".also {
                        log.debug { "Absolute path system ID: $it" }
                    }
                }
            }

            /**
             * Base recursive, base has no protocol.
             * Example
             *   base: no-protocol-relative/common.xml
             *   href: no-protocol-sub-dir/recursive.xml
             * The target URL is base joined with href.
             */
            class BaseUrlWithNoFileProtocol(context: LocationContext): UrlLocation(
                context.baseURL.append(context.href),
                context
            ) {
                override fun systemID(): String? {
                    return url.toExternalForm().also {
                        log.debug {
                            "Base (${context.base}) href (${context.href}) resolved to system ID ($it)"
                        }
                    }
                }

            }

        }

        /**
         * Base recursive, base is absolute path in file system.
         * Example:
         *   base: file:/home/user/test.xsl
         *   href: user-file.xslt
         * The destination is calculated from href and base.
         */
        class BaseUrlWithFileProtocol(context: LocationContext): Location(context) {

            /**
             * The path is composed when the location is built, before validate runs.
             */
            val path: String = context.pathComposer.getPath(
                context.href,
                context.base
            )

            override fun validate(): Boolean {
                val validate = context.pathValidator.validate(path)
                if (!validate) {
                    log.warn {
                        "File-system resource, base (${context.base}) href (${context.href}), is not allowed"
                    }
                }
                return validate
            }

            override fun systemID(): String {
                return "file:$path".also {
                    log.debug {
                        "File-system base (${context.base}) href (${context.href}) resolved to system ID ($it)"
                    }
                }
            }

        }

    }

    /**
     * Contains prefixes of external URLs.
     * @property greylist List of URL prefixes.
     */
    class ExternalUrlGreylist(private val greylist: List<String> = listOf(
        "http://java.sun.com/"
    )) {

        /**
         * Determines if url match any prefix in greylist instance.
         * @param url URL to check.
         */
        fun contains(url: String): Boolean {
            val matchingPrefixes = greylist.filter { url.startsWith(it) }
            // Logs once per matching prefix. The prefix match is case-sensitive.
            matchingPrefixes.forEach {
                log.info { "URL ($url) matches the external greylist" }
            }
            return matchingPrefixes.isNotEmpty()
        }

    }

    /**
     * Class to compose an absolute path in file system from a href and base.
     */
    class PathComposer {

        /**
         * Composes an absolute path from href refering to a file.
         * @param href Reference to the feed.
         * @param base Base of the document.
         * @return Composed absolute path.
         */
        fun getPath(href: String, base: String): String {
            val baseFs = base.removePrefix("$FILE_PROTOCOL:")
            // Relative bases resolve against the process working directory.
            val baseFile = file(baseFs).absoluteFile
            log.debug { "Absolute base: $baseFile" }
            // A base that is a file, or does not exist, loses its last segment. For example,
            // "/home/user/test.xsl" gives "/home/user/", and href "user-file.xslt" then yields
            // "/home/user/user-file.xslt".
            val realBase = if (!baseFile.isDirectory) {
                val realBase = baseFile.absolutePath
                    .substringBeforeLast(
                        File.separator
                    ) + File.separator
                log.debug { "Real base: $realBase" }
                realBase
            } else {
                baseFile.absolutePath
            }

            val realFile = file(realBase, href)
            // absolutePath keeps ".." segments, and they are resolved only later by toRealPath in
            // PathValidator.
            return realFile.absolutePath.also {
                log.debug { "Composed path: $it" }
            }
        }

        /**
         * Creates a file.
         * @param path Path to a file.
         * @return File.
         */
        private fun file(path: String): File = File(path)

        /**
         * Creates a file.
         * @param base Base, either dir or file.
         * @param href Relative path to the feed, either a dir or file.
         * @return File.
         */
        private fun file(base: String, href: String): File = File(base, href)

    }

    /**
     * Wrapper for URL memorizing the originating URL.
     * Converting from URL to URI has some issue with non-absolute paths.
     * @property url URL to wrap.
     */
    class UrlWrapper (private val url: URL) {

        private val urlHelper = UrlHelper()

        /**
         * Convets a URL into an absolute path.
         * @return Absolute path.
         */
        fun absolutePath(): String = file(url.toURI().path).absolutePath

        /**
         * Checks a URL location.
         * If protocol is not allowed, return false.
         * @param pathValidator Validator of the path.
         * @return True, if valid, otherwise false;
         */
        fun validateLocation(pathValidator: PathValidator): Boolean {
            // The protocol check ignores case and runs before the path check. Only a
            // URISyntaxException from toURI is caught here.
            if (!urlHelper.isProtocolAllowed(url.protocol)) {
                return false
            }
            return try {
                pathValidator.validate(absolutePath())
            } catch (ex: URISyntaxException) {
                log.warn {
                    "Cannot convert URL ($url) to URI: " + ex.message
                }
                false
            }
        }

        /**
         * Gets url as string.
         * @return External form of the URL.
         */
        fun toExternalForm(): String? = url.toExternalForm()

        /**
         * Appends a relative href to the base.
         * @param href Relative entity.
         * @return Absolute URL.
         */
        fun append(href: String): UrlWrapper = urlHelper.wrapper (url, href)

        /**
         * Checks if url has expected protocol.
         * @param protocol Protocol to check.
         * @return True, if contains url protocol, otherwise false.
         */
        fun hasProtocol(protocol: String): Boolean = (protocol.equals(url.protocol, ignoreCase = true))

        /**
         * Creates a file.
         * @param path Path to a file.
         * @return File.
         */
        private fun file(path: String): File = File(path)

        /**
         * Gets URL as string.
         * @return URL as string.
         */
        override fun toString(): String = url.toString()

    }

    /**
     * Class to help parse path and init URL.
     */
    class UrlHelper {

        /**
         * URL without protocol is managed as a file.
         * Normalizes the string as URL.
         * @param base Base expected to be a file.
         * @return Normalized URL as string with mandatory protocol.
         */
        fun normalize(base: String): String {
            return if (hasProtocol(base)) {
                base
            } else {
                prependProtocol(base)
            }
        }

        /**
         * Prepend protocol to the base if protocol is not present in base.
         * @param base Input URL
         * @return Normalized URL
         */
        private fun prependProtocol(base: String): String {
            val protocol = if (base.startsWith('/')) {
                FILE_PROTOCOL
            } else {
                HTTP_PROTOCOL
            }
            return "${protocol}://${base}"
        }

        /**
         * Checks if protocol is present in the base.
         * @param base Input URL
         * @return True, if protocol present, otherwise false.
         */
        private fun hasProtocol(base: String): Boolean {
            // This is looser than the test in LocationContext: any colon anywhere counts as a
            // protocol, and the string is then used unchanged.
            return (base.contains(":"))
        }

        /**
         * Returns whether protocol is supported.
         * Only file, sdftree and jndi protocols are allowed.
         * @param protocol Protocol to check.
         * @return True, if protocol is allowed, otherwise false.
         */
        fun isProtocolAllowed(protocol: String?): Boolean {
            return if (protocol == null) {
                false
            } else {
                val allowedProtocols = listOf(
                    FILE_PROTOCOL,
                    SDFTREE_PROTOCOL,
                    JNDI_PROTOCOL
                ).map { it.lowercase() }
                allowedProtocols.contains(protocol.lowercase())
            }
        }

        /**
         * Creates an URL.
         * @param context URL to use to resolve href.
         * @param spec Relative href to the target.
         * @return URL.
         */
        fun url(context: URL? = null, spec: String): URL {
            try {
                return URL(context,spec)
            } catch (ex: MalformedURLException) {
                // Wraps MalformedURLException in TransformerException, which URIResolver.resolve
                // is allowed to throw.
                throw TransformerException(
                    "Malformed URL ${context?.let { "with base $it and " } ?: ""}href $spec",
                    ex
                )
            }
        }

        /**
         * Wraps a URL into an UrlWrapper.
         * @param url URL to wrap.
         * @return url wrapper.
         */
        fun wrapper(url: URL): UrlWrapper {
            return UrlWrapper(url)
        }

        /**
         * Wraps a URL into an UrlWrapper.
         * @param url URL to wrap.
         * @param spec Spec to use to resolve the URL.
         * @return URL wrapper.
         */
        fun wrapper(url: URL, spec: String): UrlWrapper = wrapper(url(url, spec))

        /**
         * Wraps base URL into an UrlWrapper.
         * @param url URL to wrap.
         * @return URL wrapper.
         */
        fun wrapper(url: String): UrlWrapper = wrapper(url(null, normalize(url)))

    }

    /**
     * Class PathValidator checks path constraints on file system.
     */
    class PathValidator(
        private val efRootPath: Path,
        private val efRootWebPath: Path,
        private val efRootLibPath: Path,
        private val efRootPluginsPath: Path,
        private val efRootDataPath: Path
    ) {

        /**
         * Creates a validator from the RaldaNor root and data root.
         */
        constructor(efRoot: String, efDataRoot: String) : this(
            Paths.get(efRoot),
            Paths.get("$efRoot/WEBAPP/"),
            Paths.get("$efRoot/lib/"),
            Paths.get("$efRoot/plugins/"),
            Paths.get(efDataRoot)
        )

        /**
         * Checks a constraint in file system.
         * @param stringPath File path to be verified.
         * @return True, if valid, otherwise false.
         */
        fun validate(stringPath: String?): Boolean {
            // Null or whitespace-only paths are rejected without touching the file system.
            if (stringPath == null || stringPath.isBlank()) {
                return false
            }
            return try {
                // toRealPath requires the file to exist, and a missing file raises IOException and
                // is rejected below. Symbolic links are not followed.
                val path = getPath(stringPath).toRealPath(LinkOption.NOFOLLOW_LINKS)
                when {
                    // Path.startsWith compares whole name elements, so /opt/ef/WEBAPPX does not
                    // match /opt/ef/WEBAPP. The data root is tested first, so a data root placed
                    // under plugins skips the conf check. efRoot itself is not an accepted prefix;
                    // only the roots listed here are.
                    path.startsWith(efRootDataPath) -> true
                    path.startsWith(efRootWebPath) -> true
                    path.startsWith(efRootLibPath) -> true
                    path.startsWith(efRootPluginsPath) -> {
                        // Index of the name element just below a plugin directory. Example: efRoot
                        // /opt/ef has 2 names, so index 4 is "conf" in
                        // /opt/ef/plugins/p/conf/a.xml, which is rejected, while
                        // /opt/ef/plugins/p/a.xml passes. A path ending at the plugin directory
                        // itself has too few names and is also rejected. The count comes from
                        // efRoot as given, so it lines up only when efRoot has the same name
                        // elements as the resolved path.
                        val confIndex = efRootPath.nameCount + 2
                        (confIndex < path.nameCount && "conf" != path.getName(confIndex).toString())
                    }
                    else -> false
                }
            } catch (ex: IOException) {
                log.warn { "Cannot resolve real path of ($stringPath)" }
                false
            }
        }

        /**
         * Creates a Path.
         * @param stringPath Path to a file in form of string.
         * @return Path.
         */
        private fun getPath(stringPath: String): Path = Paths.get(stringPath)

    }

    companion object {

        /**
         * Http protocol.
         */
        private const val HTTP_PROTOCOL = "http"

        /**
         * File protocol.
         */
        private const val FILE_PROTOCOL = "file"

        /**
         * JNDI protocol.
         */
        private const val JNDI_PROTOCOL = "jndi"

        /**
         * SDFTREE protocol.
         */
        private const val SDFTREE_PROTOCOL = "sdftree"

    }

}
