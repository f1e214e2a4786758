package com.raldanor.common.strategy.scriptlet;

import com.raldanor.acl.UnauthorizedOperationException;
import com.raldanor.common.license.SessionDetailsList;
import com.raldanor.common.service.InvalidQueryException;
import com.raldanor.common.utils.log.Log;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.scheduler.Trigger;
import com.raldanor.scheduler.TriggerDetails;
import com.raldanor.server.ResponseProperties;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Node;

/**
 * SDF API. Provides containers with a set of APIs that can be used by scriptlets and
 * JXPaths.
 */
public interface ScriptletEnvironment {

    /**
     * Name of the environment object bound to JXPath context.
     */
    public static final String ENVIRONMENT = "raldanor";

    /**
     * Name of the environment object attribute name where the Session Map is stored.
     */
    public static final String SESSION_MAP = "ScriptletEnvironment.SessionMap";

    /**
     * Obtains a {@link Log} object to write/show log messages.
     * 
     * @param name
     *            the name of the Log source.
     * @return the obtained instance of Log.
     */
    public Log getLog(String name);

    /**
     * Obtains a Map of objects shared between multiple requests of the same user session
     * 
     * @return the session scoped map of arguments.
     */
    public Map<String, Object> getSessionMap();

    /**
     * Get RaldaNor Environment.
     */
    public Properties getEnvironment();

    /**
     * @return the node containing the licenses, the users and their tokens.
     */
    public Node getLicenseStatus();

    /*
     * Access Control List APIs.
     */

    /**
     * @return the node containing the RaldaNor's Access Control List.
     */
    public Node getAclStatus();

    /*
     * Service APIs.
     */

    /**
     * Invokes the execution of a normal service.
     * 
     * @param name
     *            the name of the Service.
     * @param args
     *            Map of arguments for the Service.
     * @return submission result.
     */
    public Node execute(final String name, Map<String, ? extends Object> args);

    /**
     * Invokes the execution of a normal service of the specified SDF.
     * 
     * @param sdf
     *            the SDF that declares the Service.
     * @param args
     *            Map of arguments for the Service.
     * @param uri
     *            the URI of the Service.
     * @return submission result.
     */
    public Node execute(final String sdf, final String uri, Map<String, ? extends Object> args);

    /**
     * Invokes the execution of a normal service of the specified SDF as the given
     * user.
     * 
     * @param sdf
     *            the SDF that declares the Service.
     * @param args
     *            Map of arguments for the Service.
     * @param uri
     *            the URI of the Service.
     * @param user
     *            the name of the user that will submit the service.
     * @return submission result.
     * @throws UnauthorizedOperationException
     *             if the operation is not authorized.
     */
    public Node executeAsUser(final String user, final String sdf, final String uri, Map<String, ? extends Object> args)
            throws UnauthorizedOperationException;

    /*
     * Scheduler APIs.
     */

    /**
     * Invokes the scheduling of a service.
     * 
     * @param name
     *            the name of the Service.
     * @param args
     *            Map of arguments for the Service.
     * @param t
     *            the Trigger object describing the timing activities.
     * @return the TriggerDetail object describing this trigger.
     */
    public TriggerDetails schedule(final String name, Map<String, ? extends Object> args, final Trigger t);

    /**
     * Invokes the scheduling of a service of the specified SDF.
     * 
     * @param sdf
     *            the SDF that declares the Service.
     * @param args
     *            Map of arguments for the Service.
     * @param t
     *            the Trigger object describing the timing activities.
     * @param uri
     *            the URI of the Service.
     * @return the TriggerDetail object describing this trigger.
     */
    public TriggerDetails schedule(final String sdf, final String uri, Map<String, ? extends Object> args,
                                   final Trigger t);

    /**
     * Retrieves a trigger by its id and group.
     * 
     * @param id
     *            the id of the trigger.
     * @param group
     *            the group of the trigger.
     * @return the trigger details.
     */
    public TriggerDetails getTrigger(final String id, final String group);

    /**
     * Retrieves a trigger by its id and group.
     * 
     * @param id
     *            the id of the trigger.
     * @param group
     *            the group of the trigger.
     * @param enablePermission
     *            whether permissions are enabled.
     * @return the trigger details.
     */
    public TriggerDetails getTrigger(final String id, final String group, boolean enablePermission);

    /**
     * List this user's trigger.
     * 
     * @return the list of triggers.
     */
    public List<TriggerDetails> getTriggers();

    /**
     * List all the trigger.
     * 
     * @return the list of triggers.
     */
    public List<TriggerDetails> getAllTriggers();

    /*
     * Query APIs.
     */

    /**
     * Returns a spooler with a specific name.
     * 
     * @param name
     *            the name of a repository.
     * @return the spooler details.
     */
    public SpoolerDetails getSpooler(final String name);

    /**
     * List this user's spooler.
     * 
     * @return the list of spoolers.
     */
    public List<SpoolerDetails> getSpoolers();

    /**
     * List all the spooler.
     * 
     * @return the list of spoolers.
     */
    public List<SpoolerDetails> getAllSpoolers();

    /**
     * List all the spoolers matching the specified query.
     * 
     * @param xpathExpression
     *            XPath query, pointing at the repositories to be retrieved.
     * @return the list of spoolers.
     * @throws InvalidQueryException
     *             if the computed XPath is malformed.
     */
    public List<SpoolerDetails> queryAllSpoolers(final String xpathExpression) throws InvalidQueryException;

    /**
     * List all the spoolers matching the specified query.
     * 
     * @param xpathExpression
     *            XPath query, pointing at the repositories to be retrieved.
     * @param type
     *            the type of the spoolers, such as "data" or "session".
     * @return the list of spoolers.
     * @throws InvalidQueryException
     *             if the computed XPath is malformed.
     */
    public List<SpoolerDetails> queryAllSpoolers(final String xpathExpression, final String type) throws InvalidQueryException;

    /**
     * List this user's spoolers matching the specified query.
     * 
     * @param xpathExpression
     *            XPath query, pointing at the repositories to be retrieved.
     * @return the list of spoolers.
     * @throws InvalidQueryException
     *             if the computed XPath is malformed.
     */
    public List<SpoolerDetails> querySpoolers(final String xpathExpression) throws InvalidQueryException;

    /**
     * List this user's spoolers matching the specified query.
     * 
     * @param xpathExpression
     *            XPath query, pointing at the repositories to be retrieved.
     * @param type
     *            the type of the spoolers, such as "data" or "session".
     * @return the list of spoolers.
     * @throws InvalidQueryException
     *             if the computed XPath is malformed.
     */
    public List<SpoolerDetails> querySpoolers(final String xpathExpression, final String type) throws InvalidQueryException;

    /*
     * Other APIs...
     */

    /**
     * Returns a service with a specific name.
     * 
     * @param sdf
     *            the SDF that declares the Service, or null when it is loaded.
     * @param uri
     *            the URI of the Service.
     * @return the service details.
     */
    public ServiceDetails getService(final String sdf, final String uri);

    /**
     * Returns the services with a specific name.
     * 
     * @param fullName
     *            the name of a Service.
     * @return the list of service details.
     */
    public List<ServiceDetails> getServices(final String fullName);

    /**
     * Returns true if the application defined with a specific SDF exists, false otherwise.
     * 
     * @param sdf
     *            the name of a SDF.
     * @return true if the application defined with the given SDF exists, false otherwise.
     */
    public boolean checkSDF(final String sdf);

    /*
     * Advanced APIs.
     */

    /**
     * Get response properties.
     */
    public ResponseProperties getResponseProperties();

    /**
     * @return the list of session details (including the one associated with this
     *         session).
     */
    public SessionDetailsList getSessions();

    /*
     * Administrative APIs.
     */

    /**
     * Invalidates a session with the given id. It is like calling:
     * HttpSession.invalidate(), but by an admin.
     * 
     * @param sessionId
     *            the uuid of a session.
     * @return true if the session existed.
     */
    public boolean invalidateSession(String sessionId);

    /**
     * @return the performance data structure.
     */
    public Performance getPerformance();

    /*
     * Configuration
     */

    /**
     * @return the Configuration object related to the Configuration API.
     */
    public Configuration getConfiguration();

    /**
     * Load/Update a configuration file from server's repository.
     * 
     * @param configurationFile
     *            The configuration file name.
     * @param loadMode
     *            How to merge the new node and the old one
     * @throws FileNotFoundException
     *             if error on reading the configuration file.
     */
    public void loadConf(File configurationFile, LoadMode loadMode) throws FileNotFoundException, IOException;

    /**
     * Load/Update a configuration file relating to a plugin
     * 
     * @param plugin
     *            The name of plugin
     * @param loadMode
     *            How to merge new nodes and old ones
     */
    public void loadPluginConf(String plugin, LoadMode loadMode);

    /**
     * AccessControllList API to check whether a user is allowed an action (read, write,
     * execute,.. ) on a resource
     * 
     * @param resourceName
     *            A resource name absolute or relative
     * @param user
     *            the username.
     * @param aclAction
     *            The action we want to check
     * @return true or false the user is allowed
     */
    public boolean checkAuthorization(String resourceName, String user, AclAction aclAction);

    /**
     * The constants are lower case, so name(), toString() and valueOf() use exactly "read",
     * "write", "execute" and "all". Renaming a constant changes the string that callers must pass
     * to valueOf, and a lookup with a different case throws IllegalArgumentException. Adding,
     * removing or reordering constants also shifts ordinal() values and any switch over this type.
     */
    public enum AclAction {
        /*
         * Possible actions
         */
        read, write, execute, all;
    }

    /**
     * Configuration load mode
     */
    public enum LoadMode {
        /**
         * Passed to loadConf and loadPluginConf to choose how newly loaded nodes combine with the
         * ones already present. valueOf accepts only the exact upper-case names "NONE" and
         * "OVERWRITE". Inserting a constant before an existing one shifts the ordinal() values.
         */
        NONE, OVERWRITE;
    }
}
