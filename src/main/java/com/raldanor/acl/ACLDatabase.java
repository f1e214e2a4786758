/*
 * Serves ACLs and actors read from a list of authorization.xconf files, searched in a fixed
 * precedence order. Each file is parsed on first use and cached by absolute path. Parse failures
 * are kept separately so asXML can report them, and a cached file that disappears is evicted on
 * its next lookup. The file list itself is rebuilt from the plugins directory at most once per
 * discovery interval. getActor and getACL return the first match in list order, while select
 * merges matching ACL ids from every file into one ApplyACLEvaluator.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.sources.FileTimestampCache;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

class ACLDatabase implements ActorProvider, ACLProvider {

    /**
     * Built during construction; because lastLoadTime starts at zero, the first getXconfFiles call
     * rebuilds the list again.
     */
    private List<File> xconfFiles = buildXConfFileList();
    private final AtomicLong lastLoadTime = new AtomicLong(0L);
    private final static String CONF = "conf";
    private final static String XCONF = "authorization.xconf";

    // ACL documents indexed by xconf filename path (absolute)
    private final Map<String, ACLDocument> aclDocuments = new HashMap<String, ACLDocument>();
    // faulty configurations
    private final Map<String, FaultyConfiguration> faultyConfigurations = new HashMap<String, FaultyConfiguration>();

    private long getPluginsDiscoveryIntervalMillisec() {
        // The property is in seconds, so the default "10" gives 10000 ms; a non-numeric value
        // throws NumberFormatException.
        return Long.parseLong(
                Utils.getProperty(
                "ef.authorization.xconf.plugins.discovery.interval.sec",
                /* 10 sec default */ "10"))
                * 1000L;
    }

    private ACLDocument getACLDocument(File xconf) {
        // The lock on aclDocuments also guards faultyConfigurations, which asXML reads under the
        // same lock.
        synchronized (aclDocuments) {
            // A cached file that no longer exists is dropped and reported as absent.
            if (!FileTimestampCache.getInstance().exists(xconf)
                    && aclDocuments.containsKey(xconf.getAbsolutePath())) {
                aclDocuments.remove(xconf.getAbsolutePath());
                return null;
            }
            ACLDocument aclDocument = aclDocuments
                    .get(xconf.getAbsolutePath());
            if (aclDocument == null) {
                // A file that was never cached and does not exist returns null without being
                // recorded as faulty.
                if (FileTimestampCache.getInstance().exists(xconf)) {
                    try {
                        aclDocument = createAclDocument(xconf);
                    } catch (Exception e) {
                        // A failure is not cached as a document, so the next lookup tries to parse
                        // the file again.
                        faultyConfigurations.put(xconf.getAbsolutePath(),
                                new FaultyConfiguration(xconf.getAbsolutePath(), e.getMessage()));
                        if (getLog().isErrorEnabled()) {
                            getLog().error(
                                    "skipping plug-in ACL database ("
                                    + xconf.getAbsolutePath() + ")", e);
                        }
                    }
                }
                if (aclDocument != null) {
                    aclDocuments.put(xconf.getAbsolutePath(), aclDocument);
                    // A successful parse clears any earlier failure recorded for the same path.
                    faultyConfigurations.remove(xconf.getAbsolutePath());
                }
            }
            return aclDocument;
        }
    }

    ACLDocument createAclDocument(File xconf) throws SourceCreateException, SAXException, IOException {
        return new ACLDocument(xconf);
    }

    private ACLActor getActorFromXconf(String id, File aclXconf) {
        ACLActor actor = null;
        ACLDocument database = getACLDocument(aclXconf);
        if (database != null) {
            getLog().debug("Searching actor (" + id + ") in (" + aclXconf + ")");
            actor = database.getActor(id);
            if (actor != null) {
                getLog().debug("Found actor (" + id + ") in (" + aclXconf + ")");
                return actor;
            }
        }
        return actor;
    }

    private ACL getAclFromXconf(String id, File aclXconf) {
        ACL acl = null;
        ACLDocument database = getACLDocument(aclXconf);
        if (database != null) {
            getLog().debug("Searching ACL (" + id + ") in (" + aclXconf + ")");
            acl = database.getACL(id);
            if (acl != null) {
                getLog().debug("Found ACL (" + id + ") in (" + aclXconf + ")");
                return acl;
            }
        }
        return acl;
    }

    /**
     * Returns the first actor with the given id found in the xconf files.
     *
     * @param id actor ID
     * @return the actor, or null if none is found
     */
    @Override
    public ACLActor getActor(final String id) {
        for (final File xconf : getXconfFiles()) {
            final ACLActor actor = getActorFromXconf(id, xconf);
            if (actor != null) {
                return actor; // short-circuit
            }
        }
        return null;
    }

    ApplyACLEvaluator select(final ApplyACLInfo applyacl) {
        ApplyACLEvaluator acl = null;
        if (applyacl != null) {
            if (getLog().isDebugEnabled()) {
                getLog().debug("using ApplyACLInfo (" + applyacl + ")");
            }
            // A set, so an ACL id selected by several files appears only once.
            final Set<String> selectedAcls = new HashSet<String>();
            for (final File xconf : getXconfFiles()) {
                final ACLDocument aclDocument = getACLDocument(xconf);
                if (aclDocument != null) {
                    final Iterator<String> descendants = aclDocument.select(
                            applyacl).iterator();
                    while (descendants.hasNext()) {
                        selectedAcls.add(descendants.next());
                    }
                }
            }
            if (!selectedAcls.isEmpty()) {
                // The database serves as both the ActorProvider and the ACLProvider of the
                // evaluator; a null applyacl or an empty selection yields null.
                acl = new ApplyACLEvaluator(this, this, applyacl, selectedAcls);
            }
        }
        return (acl);
    }

    @Override
    public ACL getACL(final String id) {
        for (final File xconf : getXconfFiles()) {
            final ACL acl = getAclFromXconf(id, xconf);
            if (acl != null) {
                return acl; // short-circuit
            }
        }
        return null;
    }

    List<File> getXconfFiles() {
        final long now = System.currentTimeMillis();
        final long lastLoadTimeMillisec = lastLoadTime.get();
        // With the default interval, a call made more than 10 s after the last rebuild triggers a
        // new one.
        if ((now - lastLoadTimeMillisec) > getPluginsDiscoveryIntervalMillisec()) {
            // compareAndSet lets only one of the threads that saw the same stale time do the
            // rebuild; the others return the list they find.
            if (lastLoadTime.compareAndSet(lastLoadTimeMillisec, now)) {
                xconfFiles = buildXConfFileList();
            }
        }
        return xconfFiles;
    }

    private List<File> buildXConfFileList() {
        // Plugin names come only from the EF_ROOT plugins directory, and the conf-root candidates
        // reuse those names. Listed files need not exist, because getACLDocument returns null for
        // missing ones.
        final Path pluginsRoot = Paths.get(getEfRoot() + File.separator + "plugins");
        final Path pluginsConfRoot = Paths.get(getEfConfRoot() + File.separator + "plugins");
        final List<File> xconfFiles = new ArrayList<File>();
        // Order sets precedence: conf-root raldanor file, EF_ROOT conf file, then per-plugin
        // conf-root files before per-plugin defaults. For plugin "foo",
        // plugins/foo/authorization.xconf under EF_CONF_ROOT comes before
        // plugins/foo/conf/authorization.xconf under EF_ROOT.
        xconfFiles.add(new File(getEfConfRoot() + File.separator + "raldanor" + File.separator + XCONF));
        xconfFiles.add(new File(getEfRoot() + File.separator + CONF + File.separator + XCONF));
        final List<Path> pluginNames = getPlugins(pluginsRoot);
        xconfFiles.addAll(getXconf(pluginsConfRoot, pluginNames, XCONF));
        xconfFiles.addAll(getXconf(pluginsRoot, pluginNames, CONF + File.separator + XCONF));
        return xconfFiles;
    }

    String getEfConfRoot() {
        return Utils.getEfConfRoot();
    }

    String getEfRoot() {
        return Utils.getEfRoot();
    }

    private List<Path> getPlugins(final Path prefix) {
        final List<Path> plugins = new ArrayList<Path>();
        try (final DirectoryStream<Path> stream = Files.newDirectoryStream(prefix)) {
            // Every entry is taken, not only directories; getFileName keeps just the last path
            // element.
            for (final Path entry : stream) {
                plugins.add(entry.getFileName());
            }
        } catch (IOException e) {
            // swallow exception
        }
        // Sorting by name makes plugin precedence independent of directory listing order.
        Collections.sort(plugins, new Comparator<Path>() {
            @Override
            public int compare(final Path o1, final Path o2) {
                return o1.getFileName().compareTo(o2.getFileName());
            }
        });
        return plugins;
    }

    private List<File> getXconf(final Path prefix, final List<Path> plugins, final String suffix) {
        final List<File> xconfFiles = new ArrayList<File>();
        for (final Path entry : plugins) {
            // For prefix /p, plugin foo and suffix conf/authorization.xconf this gives
            // /p/foo/conf/authorization.xconf.
            final Path xconf = prefix.resolve(entry).resolve(suffix);
            xconfFiles.add(xconf.toFile());
        }
        return xconfFiles;
    }

    Element asXML() {
        // Builds an ef:acl-status element with one child per cached document and one ef:error per
        // recorded failure. HashMap iteration leaves their order unspecified, and only files that
        // have already been looked up appear.
        final Document document = getParser().newDocument();
        final Element aclStatus = document.createElementNS(
                "http://www.raldanor.com/2000/RaldaNor", "ef:acl-status");
        document.appendChild(aclStatus);
        synchronized (aclDocuments) {
            for (final Iterator<ACLDocument> it = aclDocuments.values()
                    .iterator(); it.hasNext();) {
                final ACLDocument aclDocument = it.next();
                aclDocument.appendXmlTo(aclStatus);
            }
            for (final Iterator<FaultyConfiguration> it = faultyConfigurations
                    .values().iterator(); it.hasNext();) {
                final FaultyConfiguration faultyConfiguration = it
                        .next();
                faultyConfiguration.appendXmlTo(aclStatus);
            }
            if (getLog().isDebugEnabled()) {
                getLog().debug("ACL Documents (" + aclDocuments + ")");
            }
            if (!faultyConfigurations.isEmpty()) {
                getLog().error(
                        "Faulty ACL Documents (" + faultyConfigurations + ")");
            }
        }
        return aclStatus;
    }

    DocParser getParser() {
        return Utils.locate(DocParser.class);
    }

    /**
     * Records the path and exception message of an xconf that failed to parse, for the status
     * output.
     */
    private static final class FaultyConfiguration {

        private final String location;
        private final String message;

        private FaultyConfiguration(String location, String message) {
            this.location = location;
            this.message = message;
        }

        /**
         * Appends an ef:error with type and location attributes and ef:title and ef:message
         * children, all in the same namespace as the acl-status element.
         */
        void appendXmlTo(Element aclStatus) {
            final Document document = aclStatus.getOwnerDocument();
            final Element aclError = document.createElementNS(
                    "http://www.raldanor.com/2000/RaldaNor", "ef:error");
            aclError.setAttribute("type", "acl");
            aclError.setAttribute("location", location);

            aclStatus.appendChild(aclError);

            Element child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                    "ef:title");
            child.appendChild(document
                    .createTextNode("ACL Database Configuration Error"));
            aclError.appendChild(child);

            child = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
            child.appendChild(document.createTextNode(message));
            aclError.appendChild(child);
        }

        @Override
        public String toString() {
            return location;
        }
    }

    /**
     * The logger is keyed by the runtime class, so a subclass logs under its own name.
     */
    final Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
