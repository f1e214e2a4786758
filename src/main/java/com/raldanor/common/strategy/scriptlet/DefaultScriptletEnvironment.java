package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.ApplyACLInfo;
import com.raldanor.acl.AuthorizationManager;
import com.raldanor.cache.CacheManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.User;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.context.ExecutionContext;
import com.raldanor.common.license.LicenseManager;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.service.ServiceInfo;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.RaldaNorLoggerManager;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.ServiceScheduler;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.RaldaNorSessionManager;
import com.raldanor.server.ResponseProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The scriptlet API as the kernel gives it to a scriptlet run: its properties, and the kernel's
 * services, spoolers, scheduler and sessions. The user is the one the service runs as.
 */
public class DefaultScriptletEnvironment implements ScriptletEnvironment {

    private static final String EF_NS = "http://www.raldanor.com/2000/RaldaNor";

    private static final Configuration CONFIGURATION = new Configuration();

    private final RaldaNorLoggerManager loggerManager;
    private final Properties environment;

    public DefaultScriptletEnvironment(final RaldaNorLoggerManager loggerManager, final Properties environment,
            final CacheManager cacheManager) {
        this.loggerManager = loggerManager;
        this.environment = environment;
    }

    @Override
    public Log getLog(final String name) {
        return loggerManager.getLoggerFor(name);
    }

    /**
     * @return the map kept in the HTTP session of the request; a map of its own when the run has
     *         no request
     */
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> getSessionMap() {
        final HttpServletRequest request = ContextUtils.getContext().getRequest();
        if (request == null) {
            return new HashMap<String, Object>();
        }
        final HttpSession session = request.getSession(true);
        synchronized (DefaultScriptletEnvironment.class) {
            Map<String, Object> map = (Map<String, Object>) session.getAttribute(SESSION_MAP);
            if (map == null) {
                map = new ConcurrentHashMap<String, Object>();
                session.setAttribute(SESSION_MAP, map);
            }
            return map;
        }
    }

    @Override
    public Properties getEnvironment() {
        return environment;
    }

    @Override
    public Node getLicenseStatus() {
        return Utils.locate(LicenseManager.class).getStatus().getDocumentElement();
    }

    @Override
    public Node getAclStatus() {
        return Utils.locate(AuthorizationManager.class).getAclStatus();
    }

    @Override
    public Node execute(final String name, final Map<String, ? extends Object> args) {
        return run(getUsername(), null, name, args);
    }

    /**
     * Callers pass the SDF that declares the service, then the service's URI.
     */
    @Override
    public Node execute(final String sdf, final String uri, final Map<String, ? extends Object> args) {
        return run(getUsername(), sdf, uri, args);
    }

    /**
     * Callers pass the user, the SDF that declares the service, then the service's URI.
     */
    @Override
    public Node executeAsUser(final String user, final String sdf, final String uri,
            final Map<String, ? extends Object> args) {
        return run(user, sdf, uri, args);
    }

    @Override
    public TriggerDetails schedule(final String name, final Map<String, ? extends Object> args, final Trigger t) {
        return getScheduler().schedule(null, name, args, t, getUsername());
    }

    /**
     * Like {@link #execute(String, String, Map)}, callers pass the SDF, then the service's URI.
     */
    @Override
    public TriggerDetails schedule(final String sdf, final String uri, final Map<String, ? extends Object> args,
            final Trigger t) {
        return getScheduler().schedule(sdf, uri, args, t, getUsername());
    }

    /**
     * Callers pass the trigger's id, then its group.
     */
    @Override
    public TriggerDetails getTrigger(final String id, final String group) {
        return getScheduler().getTrigger(id, group);
    }

    /**
     * @param enablePermission true to find only a trigger that the user scheduled
     */
    @Override
    public TriggerDetails getTrigger(final String id, final String group, final boolean enablePermission) {
        final TriggerDetails trigger = getTrigger(id, group);
        return trigger == null || !enablePermission || String.valueOf(getUsername()).equals(trigger.getUser())
                ? trigger : null;
    }

    @Override
    public List<TriggerDetails> getTriggers() {
        return getScheduler().getTriggers(getUsername());
    }

    @Override
    public List<TriggerDetails> getAllTriggers() {
        return getScheduler().getAllTriggers();
    }

    @Override
    public SpoolerDetails getSpooler(final String uri) {
        final SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        final Spooler spooler = repository.getSpooler(uri);
        return spooler == null ? null : new SpoolerDetails(spooler, repository);
    }

    /**
     * @return the spoolers the user owns
     */
    @Override
    public List<SpoolerDetails> getSpoolers() {
        final List<SpoolerDetails> spoolers = new ArrayList<SpoolerDetails>();
        for (final SpoolerDetails spooler : getAllSpoolers()) {
            if (spooler.getUser() != null && spooler.getUser().equals(getUsername())) {
                spoolers.add(spooler);
            }
        }
        return spoolers;
    }

    @Override
    public List<SpoolerDetails> getAllSpoolers() {
        final SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        final List<SpoolerDetails> spoolers = new ArrayList<SpoolerDetails>();
        for (final Spooler spooler : repository.getAllSpoolers()) {
            spoolers.add(new SpoolerDetails(spooler, repository));
        }
        return spoolers;
    }

    @Override
    public List<SpoolerDetails> queryAllSpoolers(final String xpathExpression) throws InvalidQueryException {
        return query(getAllSpoolers(), xpathExpression, null);
    }

    /**
     * Callers pass the spoolers' object type, such as "data" or "session", after the query.
     */
    @Override
    public List<SpoolerDetails> queryAllSpoolers(final String xpathExpression, final String type)
            throws InvalidQueryException {
        return query(getAllSpoolers(), xpathExpression, type);
    }

    @Override
    public List<SpoolerDetails> querySpoolers(final String xpathExpression) throws InvalidQueryException {
        return query(getSpoolers(), xpathExpression, null);
    }

    @Override
    public List<SpoolerDetails> querySpoolers(final String xpathExpression, final String type)
            throws InvalidQueryException {
        return query(getSpoolers(), xpathExpression, type);
    }

    /**
     * Callers pass the SDF that declares the service (or null when it is loaded), then its URI.
     * The service's metadata are its ef:metadata children, named by their attribute "attribute".
     */
    @Override
    public ServiceDetails getService(final String sdf, final String uri) {
        final ServiceDefinitionStore store = Utils.locate(ServiceDefinitionStore.class);
        if (!Utils.isVoid(sdf)) {
            store.ensureSDF(Utils.expand(sdf));
        }
        final ServiceInfo service = store.getService(uri);
        if (service == null) {
            return null;
        }
        final Map<String, String> metadata = new LinkedHashMap<String, String>();
        final NodeList nodes = service.getElement().getElementsByTagNameNS(EF_NS, "metadata");
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element element = (Element) nodes.item(i);
            metadata.put(element.getAttribute("attribute"), element.getTextContent());
        }
        return new ServiceDetails(service.getURI(), metadata);
    }

    /**
     * @return the loaded service of this URI, as a list of one, or an empty list
     */
    @Override
    public List<ServiceDetails> getServices(final String fullName) {
        final ServiceDetails service = getService(null, fullName);
        return service == null ? Collections.<ServiceDetails>emptyList() : Collections.singletonList(service);
    }

    @Override
    public boolean checkSDF(final String sdf) {
        return !Utils.isVoid(sdf) && new File(Utils.expand(sdf)).isFile();
    }

    @Override
    public ResponseProperties getResponseProperties() {
        return ContextUtils.getContext().getResponseProperties();
    }

    @Override
    public SessionDetailsList getSessions() {
        return Utils.locate(RaldaNorSessionManager.class).getSessionList();
    }

    @Override
    public boolean invalidateSession(final String sessionId) {
        return Utils.locate(RaldaNorSessionManager.class).invalidate(sessionId);
    }

    @Override
    public Performance getPerformance() {
        return Utils.locate(Performance.class);
    }

    @Override
    public Configuration getConfiguration() {
        return CONFIGURATION;
    }

    /**
     * Reads a properties file into the configuration.
     */
    @Override
    public void loadConf(final File configurationFile, final LoadMode loadMode) throws FileNotFoundException, IOException {
        if (!configurationFile.isFile()) {
            throw new FileNotFoundException(configurationFile.getPath());
        }
        final Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(configurationFile.toPath())) {
            properties.load(in);
        }
        CONFIGURATION.load(properties, configurationFile.getPath(), loadMode);
    }

    /**
     * Reads the plug-in's conf/properties.conf into the configuration, when it has one.
     */
    @Override
    public void loadPluginConf(final String plugin, final LoadMode loadMode) {
        final File file = new File(Utils.getEfRoot(), "plugins/" + plugin + "/conf/properties.conf");
        try {
            if (file.isFile()) {
                loadConf(file, loadMode);
            }
        } catch (final IOException e) {
            getLog(getClass().getName()).error("couldn't read (" + file + ")", e);
        }
    }

    /**
     * Checks the ACLs that the resource name lists, as the simple selector reads it.
     */
    @Override
    public boolean checkAuthorization(final String resourceName, final String user, final AclAction aclAction) {
        final HttpServletRequest request = ContextUtils.getContext().getRequest();
        final HttpSession session = request == null ? null : request.getSession(false);
        return Utils.locate(AuthorizationManager.class).check(
                new ApplyACLInfo("simple", resourceName, aclAction.name(), "scriptlet"), user,
                session == null ? null : session.getId());
    }

    /**
     * Runs a service through the kernel as the given user, with the arguments as its request
     * parameters, and gives its output. The run has a request of its own, over the current one if
     * there is one, that is a call-service request (EF_CALLSERVICE_REQUEST); the current request
     * and user come back when it ends.
     *
     * @param sdf the SDF that declares the service, as the request's translated path; null when
     *            it is loaded already
     */
    public static Node run(final String username, final String sdf, final String uri,
            final Map<String, ? extends Object> args) {
        final ExecutionContext context = ContextUtils.getContext();
        final HttpServletRequest outerRequest = context.getRequest();
        final User outerUser = context.getUser();
        final HttpServletRequest request = newRequest(outerRequest, Utils.isVoid(sdf) ? null : Utils.expand(sdf), args);
        context.setRequest(request);
        context.setUser(outerUser != null && outerUser.getUsername().equals(username) ? outerUser
                : Utils.isVoid(username) ? null : new User(username, null, ""));
        try {
            return Utils.locate(RaldaNor.class).process(uri, request, context.getResponse(), true);
        } finally {
            context.setRequest(outerRequest);
            context.setUser(outerUser);
        }
    }

    /**
     * A request for the SDF, whose parameters are the arguments, with attributes of its own, that
     * answers all else as the outer request does, or with nothing when there is none.
     */
    private static HttpServletRequest newRequest(final HttpServletRequest outer, final String sdf,
            final Map<String, ? extends Object> args) {
        final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();
        for (final Map.Entry<String, ? extends Object> arg : args.entrySet()) {
            final Object value = arg.getValue();
            parameters.put(arg.getKey(), value instanceof String[] ? (String[]) value
                    : new String[] { value == null ? null : value.toString() });
        }
        final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
        attributes.put("EF_CALLSERVICE_REQUEST", Boolean.TRUE);
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, margs) -> {
                    switch (method.getName()) {
                    case "getPathTranslated":
                        return sdf;
                    case "getParameter":
                        final String[] values = parameters.get(margs[0]);
                        return values == null || values.length == 0 ? null : values[0];
                    case "getParameterValues":
                        return parameters.get(margs[0]);
                    case "getParameterNames":
                        return Collections.enumeration(parameters.keySet());
                    case "getParameterMap":
                        return Collections.unmodifiableMap(parameters);
                    case "getAttribute":
                        return attributes.get(margs[0]);
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    case "setAttribute":
                        if (margs[1] == null) {
                            attributes.remove(margs[0]);
                        } else {
                            attributes.put((String) margs[0], margs[1]);
                        }
                        return null;
                    case "removeAttribute":
                        attributes.remove(margs[0]);
                        return null;
                    default:
                        if (outer != null) {
                            try {
                                return method.invoke(outer, margs);
                            } catch (final InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                        final Class<?> type = method.getReturnType();
                        return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0)
                                : type == long.class ? Long.valueOf(-1) : type == java.util.Enumeration.class
                                        ? Collections.emptyEnumeration() : null;
                    }
                });
    }

    /**
     * Keeps the spoolers of the given type (any type when null) on which the XPath expression is
     * true. It is evaluated on an element whose children are "owner", holding the owner's name, and
     * "metadata." followed by each metadata name, holding its value, e.g.
     * <code>owner = "ann" and metadata.EF_SPOOLER_STATUS = "Done"</code>.
     */
    private static List<SpoolerDetails> query(final List<SpoolerDetails> spoolers, final String xpathExpression,
            final String type) throws InvalidQueryException {
        final XPathExpression expression;
        final Document document;
        try {
            expression = XPathFactory.newInstance().newXPath().compile(xpathExpression);
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (final XPathExpressionException | ParserConfigurationException | RuntimeException e) {
            throw new InvalidQueryException("Invalid spooler query (" + xpathExpression + ")", e);
        }
        final List<SpoolerDetails> result = new ArrayList<SpoolerDetails>();
        for (final SpoolerDetails spooler : spoolers) {
            if (type != null && !type.equals(spooler.getType())) {
                continue;
            }
            final Element element = document.createElement("spooler");
            element.appendChild(document.createElement("owner")).setTextContent(spooler.getUser());
            for (final Map.Entry<String, String> metadata : spooler.getAllMetadata().entrySet()) {
                try {
                    element.appendChild(document.createElement("metadata." + metadata.getKey()))
                            .setTextContent(metadata.getValue());
                } catch (final DOMException notAnXmlName) {
                    // such metadata can't be queried
                }
            }
            document.appendChild(element);
            try {
                if ((Boolean) expression.evaluate(element, XPathConstants.BOOLEAN)) {
                    result.add(spooler);
                }
            } catch (final XPathExpressionException e) {
                throw new InvalidQueryException("Invalid spooler query (" + xpathExpression + ")", e);
            } finally {
                document.removeChild(element);
            }
        }
        return result;
    }

    private String getUsername() {
        final User user = ContextUtils.getContext().getUser();
        return user != null ? user.getUsername() : environment.getProperty("EF_USER");
    }

    private static ServiceScheduler getScheduler() {
        return Utils.locate(ServiceScheduler.class);
    }
}
