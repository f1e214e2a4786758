package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.source.CompositeSource;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.source.SourceFactory;
import com.raldanor.xml.DefaultErrorLogger;
import com.raldanor.timing.Traced;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

/**
 * Handles creating Transformers from Stylesheet Sources, and
 * cache compiled Templates, where possible.
 * <b>Note</b>: this is not intended to be a full caching system:
 * this cache is designed used under the following assumptions:
 *   only a relatively small number of stylesheets will be used, and
 *   only a relatively small number of times (ie, not many
 * invalidations), such that a simple locking strategy (Singleton/HashMap +
 * synchronization) will be good enough.
 */
public final class DefaultStylesheetCache implements StylesheetCache {

    /**
     * The logger to use when logging errors/warnings.
     */
    private final DefaultErrorLogger errorLogger = new DefaultErrorLogger();

    /**
     * The factory to use for creating Transformers/TransformerHandlers.
     */
    private final SAXTransformerFactory transformerFactory;

    /**
     * The factory for creating Sources.
     */
    private final SourceFactory sourceFactory;

    /**
     * The map of SystemID to Stylesheet objects.
     */
    private final Map<String, Stylesheet> stylesheets;

    /**
     * Encapsulates details about a compiled stylesheet.
     */
    final static class Stylesheet {

        /**
         * The cached scripts this stylesheet depends on.
         */
        private final CompositeSource sources = new CompositeSource();

        /**
         * The compiled templates.
         */
        private Templates templates;

        /**
         * Creates a Stylesheet depending on the given sources.
         */
        private Stylesheet(final com.raldanor.source.Source source) {
            // The root stylesheet source is always the first dependency. Includes and imports are
            // appended during compilation.
            addDependsOn(source);
        }

        /**
         * Appends another source to this one, representing another cached
         * script that this stylesheet (the dependency) depends on.
         */
        protected void addDependsOn(final com.raldanor.source.Source source) {
            sources.add(source);
        }

        /**
         * Records the compiled likeness of the encapsulated stylesheet.
         */
        private void setTemplates(final Templates templates) {
            this.templates = templates;
        }

        /**
         * Ascertains whether this stylesheet needs recompiling.
         *
         * @return true if this stylesheet is out of date and thus should be
         *         recompiled; false to use this cached version.
         */
        public boolean hasChanged() {
            // True if the root source or any recorded include/import was modified, so editing an
            // included file also forces recompilation.
            return sources.wasModified();
        }

        @Override
        public String toString() {
            return "Stylesheet(" + sources + ")";
        }
    }
    /**
     * The current Stylesheet, if we're compiling a Stylesheet for a Source.
     */
    private final ThreadLocal<Stylesheet> currentSheet;

    /**
     * Creates a new cache instance.
     */
    DefaultStylesheetCache(final SAXTransformerFactory transformerFactory,
            final SourceFactory sourceFactory, final URIResolver uriResolver) {
        this.transformerFactory = transformerFactory;
        // Replaces the resolver on the supplied factory itself. Every href resolved while
        // compiling templates is then recorded as a dependency of the sheet being compiled.
        transformerFactory.setURIResolver(new ResolverWrapper(uriResolver));
        this.sourceFactory = sourceFactory;
        // A plain HashMap; all access to it goes through the synchronized loadStylesheet.
        this.stylesheets = new HashMap<>();
        // The resolver is shared through the factory, so a per-thread slot ties resolve callbacks
        // to the compile running on this thread. Callbacks with no compile in progress find null
        // and are ignored.
        this.currentSheet = new ThreadLocal<>();
    }

    /**
     * Gets a Log object for this class.
     *
     * @return the Log
     */
    private Log getLog() {
        return LogFactory.getLog(getClass());
    }

    /**
     * Creates a Transformer for the given Source, and registers the Source
     * with a cache.
     *
     * @param source the Source to use for creating a Transformer
     * @return the Transformer object representing the given Source
     */
    @Override
    @Traced
    public Transformer getTransformer(final Source source)
            throws TransformerException {
        Transformer result = null;
        // With no stylesheet source, the factory gives an identity transformer that copies input
        // to output.
        if (source == null) {
            result = transformerFactory.newTransformer();
        } else {
            final Stylesheet s = loadStylesheet(source);
            try {
                // Templates are shared from the cache, but a new Transformer is created per call
                // because a Transformer must not be used by several threads at once.
                result = s.templates.newTransformer();
            } catch (TransformerConfigurationException tce) {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
        result.setErrorListener(errorLogger);
        return result;
    }

    /**
     * Creates a TransformerHandler for the given Source, and registers the
     * Source with a cache.
     *
     * @param source the Source to use for creating a TransformerHandler
     * @return the TransformerHandler object representing the given Source
     */
    @Override
    @Traced
    public TransformerHandler getTransformerHandler(final Source source)
            throws TransformerException {
        TransformerHandler result = null;
        if (source == null) {
            result = transformerFactory.newTransformerHandler();
        } else {
            final Stylesheet s = loadStylesheet(source);
            try {
                result = transformerFactory.newTransformerHandler(s.templates);
            } catch (TransformerConfigurationException tce) {
                throw new TransformerException(tce.getMessage(), tce);
            }
        }
        result.getTransformer().setErrorListener(errorLogger);
        return result;
    }

    /**
     * Loads and compiles the given Source into a new Stylesheet, if not
     * already cached, otherwise returns the cached version.
     *
     * @param source the Source to use for creating the Stylesheet
     * @return the Stylesheet object representing the given Source
     */
    @Traced
    private synchronized Stylesheet loadStylesheet(final Source source)
            throws TransformerException {
        // The system ID is the cache key, so different Source objects with the same system ID
        // share one entry.
        final String systemID = source.getSystemId();
        getLog().debug("checking SystemID (" + systemID + ")");
        Stylesheet result = stylesheets.get(systemID);
        // Recompiles on a cache miss or when any recorded dependency has changed. Otherwise the
        // cached Templates are reused.
        if (result == null || result.hasChanged()) {
            getLog().debug("Stylesheet wasn't valid for SystemID (" + systemID
                    + ")");
            try {
                // A fresh Stylesheet is built so dependencies from the previous compile are
                // dropped and re-collected.
                result = new Stylesheet(sourceFactory.create(systemID));
                // Must be set before newTemplates so the resolver can attach includes. It is
                // cleared in finally so a failed compile never leaves a stale sheet on a reused
                // thread.
                currentSheet.set(result);
                try {
                    result.setTemplates(transformerFactory.newTemplates(
                            source));
                } finally {
                    currentSheet.remove();
                }
                getLog().debug("registered Stylesheet (" + result + ")");
                // Stored only after a successful compile.
                stylesheets.put(systemID, result);
            } catch (Exception e) {
                // On any failure the old entry is dropped, so the next request retries compilation
                // instead of serving templates known to be out of date.
                stylesheets.remove(systemID);
                throw new TransformerException(
                        "Creating Templates Object\nError message: " +
                        e.getMessage(), e);
            }
        } else {
            getLog().debug("cache hit for SystemID (" + systemID + ")");
        }
        return result;
    }

    /**
     * Takes the given SystemID of a dependency encountered whilst compiling
     * the current Stylesheet, and adds it as a dependency of that
     * Stylesheet, emitting a debug message when doing so.
     *
     * @param systemID the SystemID to add as a dependency
     * @throws TransformerException something to add as a depedency could not
     *         be resolved
     */
    private void addDependencyToCurrentSheet(final String systemID)
            throws TransformerException {
        final Stylesheet s = currentSheet.get();
        if (s == null) {
            // not currently loading a stylesheet
        } else {
            try {
                if (getLog().isDebugEnabled()) {
                    getLog().debug("sheet (" + s + ") depends on SystemID ("
                            + systemID + ")");
                }
                // A failure here propagates out of newTemplates, which makes loadStylesheet drop
                // the entry and fail.
                s.addDependsOn(sourceFactory.create(systemID));
            } catch (SourceCreateException sce) {
                throw new TransformerException("Error loading dependency ("
                        + systemID + ")", sce);
            }
        }
    }

    /**
     * A wrapper class to register any dependencies with the currently
     * compiled Stylesheet.
     */
    private class ResolverWrapper implements URIResolver {

        /**
         * The wrapped resolver.
         */
        private final URIResolver resolver;

        /**
         * Creates the wrapper.
         */
        public ResolverWrapper(final URIResolver resolver) {
            this.resolver = resolver;
        }

        /**
         * Attempts to resolve the given reference, adding the resultant
         * Source as a depedency to the current compiled Stylesheet if
         * succesful.
         */
        @Override
        public Source resolve(final String href, final String base)
                throws TransformerException {
            final Source result = resolver.resolve(href, base);
            // A null result leaves resolution to the processor's default, and such references are
            // not tracked as dependencies, so changes to them do not trigger recompilation.
            if (result != null) {
                addDependencyToCurrentSheet(result.getSystemId());
            }
            return result;
        }
    }

}
