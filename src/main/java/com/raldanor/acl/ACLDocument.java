/*
 * Loads an ACL configuration file into in-memory maps of ACLs, actors, actor loaders and
 * selectors, and reloads them whenever the underlying source reports a change. Construction and
 * each reload run the same sequence: clear every map, parse the file into a DOM to build the
 * selectors, then parse it again with a Digester whose rules are rooted at this document. The
 * lookups getActor, getACL and findSelector first call checkModification, so a lookup may trigger
 * a full reload. A reload failure is logged rather than thrown, while a failure during
 * construction propagates to the caller.
 */
package com.raldanor.acl;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.source.Source;
import com.raldanor.source.SourceFactory.SourceCreateException;
import com.raldanor.source.SourceFactory;
import com.raldanor.xml.DocParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.ExtendedBaseRules;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * <p>
 * Java representation of an ACL configuration document.
 * </p>
 * <p>
 * Holds the ACLs, actors, actor loaders and selectors read from the document,
 * and reloads them when the underlying source is modified.
 * </p>
 */
class ACLDocument
{
    // ===========================================================================
    // Constants
    // ===========================================================================
    private   static final ACLSelector     VOID_SELECTOR = new ACLSelector()
    {
        /** {@inheritDoc} */
        @Override
        List<String> select (String pattern)
        {
            // Used by findSelector for unknown selector types, so select returns an empty list
            // instead of failing.
            return Collections.emptyList();
        }
    };

    // ===========================================================================
    // Members
    // ===========================================================================
    private final Source              source;
    /**
     * The absolute path of the configuration file, used both to create the source and as the
     * location attribute in the status XML.
     */
    private final String              location;
    /**
     * Only actors is a concurrent map. The other three are plain HashMaps that reset() clears and
     * refills in place on every reload, which runs under this document's lock, as do their lookups.
     */
    private final Map<String, ACL>    acls          = new HashMap<>();
    private final Map<String, ACLActor> actors        = new ConcurrentHashMap<>();
    private final Map<String, ACLSelector>  selectors     = new HashMap<>();
    /**
     * Keyed by each loader's URI; a later loader with the same URI replaces the earlier one, and
     * getActorLoader returns null for an unregistered URI.
     */
    private final Map<URI, ACLActorLoader> actorLoaders = new HashMap<>();

    // ===========================================================================
    // Constructor
    // ===========================================================================
    ACLDocument(File xconf) throws SourceCreateException, SAXException, IOException
    {
        // Resolves the source factory and the XML parser through Utils.locate and hands them to
        // the full constructor.
        this(xconf, Utils.locate(SourceFactory.class), Utils.locate(DocParser.class));
    }

    ACLDocument(File xconf, SourceFactory sourceFactory, DocParser parser) throws SourceCreateException, SAXException, IOException
    {
        // Using the absolute path keeps the reported location independent of the working
        // directory.
        location   = xconf.getAbsolutePath();
        source     = sourceFactory.create(location);

        // Unlike a reload through checkModification, any I/O or parse error here propagates out of
        // the constructor.
        init(parser);
    }

    // ===========================================================================
    // Private
    // ===========================================================================
    private void init(final DocParser parser) throws IOException, SAXException
    {
        // Clearing first means ids that have disappeared from the file do not survive a reload,
        // since the add methods only put entries and never remove them.
        reset();

        // Selectors are built before the Digester pass, and each step opens its own stream on the
        // source, so the file is read twice per load.
        populateSelectors(parser);
        populateDatabase();
    }

    private void populateDatabase() throws IOException, SAXException
    {
        final InputStream stream = source.getInputStream();

        try
        {
            createDigester().parse(stream);
        }
        finally
        {
            // Closed in finally so the stream is released even when parsing throws.
            stream.close();
        }
    }

    private Digester createDigester()
    {
        final Digester digester = new Digester();

        // ExtendedBaseRules lets the rule sets use Digester's extended wildcard patterns; the
        // namespace settings restrict matching to elements in that namespace.
        digester.setRules(new ExtendedBaseRules());
        digester.setNamespaceAware(true);
        digester.setRuleNamespaceURI("http://www.raldanor.com/2000/RaldaNor");
        digester.setClassLoader(getClass().getClassLoader());
        // This document sits at the bottom of the Digester stack, so the rule sets can target it
        // as the root object of the parse.
        digester.push(this);

        addRuleSets(digester);

        return digester;
    }

    private void addRuleSets(Digester digester)
    {
        // Both rule sets receive the same namespace URI that was set on the Digester above.
        digester.addRuleSet(new ActorRuleSet(digester.getRuleNamespaceURI()));
        digester.addRuleSet(new ACLRuleSet(digester.getRuleNamespaceURI()));
    }

    private void populateSelectors(DocParser parser) throws IOException, SAXException
    {
        final Document doc;
        try (InputStream stream = source.getInputStream())
        {
            // The parsed DOM is needed only to construct the XPath selector.
            doc = parser.parse(new InputSource(stream));
        }

        addSelectors(doc);
    }

    private void reset()
    {
        acls.clear();
        actors.clear();
        selectors.clear();
        actorLoaders.clear();
    }

    private void addSelectors(Document doc)
    {
        // The simple selector is always registered; the xpath one only if its constructor does not
        // throw, otherwise a warning is logged and lookups of xpath fall through to VOID_SELECTOR.
        selectors.put("simple", new SimpleACLSelector());
        try
        {
            selectors.put("xpath", new XPathSelector(doc));
        }
        catch (Exception dtce)
        {
            if (getLog().isWarnEnabled())
            {
                getLog().warn("Probably not using Xalan", dtce);
            }
        }
    }

    synchronized void checkModification()
    {
        // Nothing is reloaded unless the source reports a modification.
        if (source.wasModified())
        {
            if (getLog().isDebugEnabled()) {
                getLog().debug("starting reload of authorization DB...");
            }

            try
            {
                // Each reload locates a parser afresh rather than reusing the one given to the
                // constructor.
                init(Utils.locate(DocParser.class));
            }
            catch (IOException ioe)
            {
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("Unable to read XML database", ioe);
                }
            }
            catch (SAXException sax)
            {
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("Unable to parse XML database", sax);
                }
            }

            if (getLog().isDebugEnabled()) {
                getLog().debug("sucessfully reloaded authorization DB...");
            }
        }
    }

    String getPath()
    {
        return location;
    }

    synchronized ACLActor getActor(String id)
    {
        ACLActor result = null;

        // A void id returns null at once, without triggering a modification check.
        if (!Utils.isVoid(id))
        {
            checkModification();

            result = actors.get(id);
        }

        return result;
    }

    synchronized ACLActorLoader getActorLoader(URI uri)
    {
        // Unlike the other lookups, this one does not check for modification first.
        return actorLoaders.get(uri);
    }

    synchronized ACL getACL(String id)
    {
        ACL result = null;

        if (!Utils.isVoid(id))
        {
            checkModification();

            result = acls.get(id);
        }

        return result;
    }

    void add(ACLActor actor)
    {
        if (actor != null)
        {
            // An actor whose id is already present replaces the earlier entry.
            actors.put(actor.id(), actor);

            if (getLog().isDebugEnabled()) {
                getLog().debug("new actor (" + actor + ")");
            }
        }
    }

    void add(ACLActorLoader actorLoader)
    {
        if (actorLoader != null)
        {
            actorLoaders.put(actorLoader.getUri(), actorLoader);

            if (getLog().isDebugEnabled()) {
                getLog().debug("Adding ACLActorLoader for URI (" + actorLoader.getUri() + ")");
            }
        }
    }

    public void add(ACL acl)
    {
        if (acl != null)
        {
            if (getLog().isDebugEnabled()) {
                getLog().debug("new ACL (" + acl + ")");
            }

            // As with actors, an ACL with a duplicate id replaces the earlier one.
            this.acls.put(acl.id(), acl);
        }
    }

    List<String> select(ApplyACLInfo applyACLInfo)
    {
        // Only the selector lookup holds the lock; the selection itself runs outside it.
        return findSelector(applyACLInfo).select(applyACLInfo.getPattern());
    }

    private synchronized ACLSelector findSelector(ApplyACLInfo applyACLInfo)
    {
        checkModification();

        final String selectorType = applyACLInfo.getSelectorType();
        ACLSelector selector = selectors.get(selectorType);

        // For example, a selector type of regex matches neither simple nor xpath, so a warning
        // names it and its source, and an empty selection results.
        if (selector == null)
        {
            getLog().warn("Invalid ACL selector type (" + selectorType + ") in (" + applyACLInfo.getSource() + ")");

            selector = VOID_SELECTOR;
        }

        return selector;
    }

    void appendXmlTo(Element aclStatus)
    {
        final Document document = aclStatus.getOwnerDocument();
        // Builds an acl-document element carrying the location, with an acl-actor-list child into
        // which each actor appends its own XML.
        final Element aclDocument = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-document");

        aclDocument.setAttribute("location", location);
        aclStatus.appendChild(aclDocument);

        final Element aclActorList = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:acl-actor-list");

        aclDocument.appendChild(aclActorList);

        // Iterating the concurrent actors map does not throw ConcurrentModificationException, even
        // though this method holds no lock.
        for (ACLActor actor : actors.values())
        {
            actor.appendXmlTo(aclActorList);
        }
    }

    void removeActor(String id)
    {
        // The id must not be null, because ConcurrentHashMap rejects null keys.
        actors.remove(id);
    }

    /**
     * Get the logger for this class
     *
     * @return the logger for this class
     */
    private final Log getLog()
    {
        // The logger is looked up on each call, keyed by the runtime class.
        return LogFactory.getLog(getClass());
    }
}
