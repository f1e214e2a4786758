package com.raldanor.server.webservices;

import com.raldanor.acl.AuthorizationManager;
import com.raldanor.common.RaldaNor;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.ServiceDefinitionStore;
import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.common.utils.xml.DocTransformer;
import com.raldanor.server.DownloadServlet;
import com.raldanor.server.EmbedExpander;
import com.raldanor.server.ResponseProperties;
import com.raldanor.server.utils.OutputUtils;
import com.raldanor.server.utils.ServerUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implements some of the web services method that must be run in session. This implies only ask for the
 * session manager a request each time a needed.
 * 
 */
class RaldaNorServer
{
    private static final String FAKE_SERVICE_ID = "//a/a";

    private static final String LOGOUT_URI = "//com.raldanor.ws/logout";

    private static final String WEBSERVICES_SDF = "/webservices/com.raldanor.ws.xml";

    private static final String WS_SDF_FULL_PATH = Utils.getEfRoot()
            + "/plugins/webservices/WEBAPP/com.raldanor.ws.xml";

    private final RaldaNor raldaNor;

    private final SdfTransformer sdfTransformer;

    private final DocTransformer docTransformer;

    private final RequestManager requestManager;

    private final ServiceDefinitionStore serviceDefinitionStore;

    private final AuthorizationManager authorizationManager;

    RaldaNorServer(RaldaNor raldaNor, RequestManager manager, ServiceDefinitionStore store,
            SdfTransformer sdfTransformer, DocTransformer docTransformer,
            AuthorizationManager authorizationManager)
    {
        this.raldaNor = raldaNor;
        this.requestManager = manager;
        this.serviceDefinitionStore = store;
        this.serviceDefinitionStore.ensureSDF(WS_SDF_FULL_PATH);
        this.sdfTransformer = sdfTransformer;
        this.docTransformer = docTransformer;
        this.authorizationManager = authorizationManager;
    }

    /**
     * Checks if the EF server authenticates the caller credentials.
     * 
     * @param credentials
     *            the credentials of the caller
     * @param serviceURI
     *            the service to run, can be null, in this case is <code>//a/a</code>.
     * @throws InvalidCredentials
     *             if the credentials are not valid
     * @throws InvalidSDF
     *             if the sdf given in input is not valid
     * @throws RaldaNorInternalException
     *             if RaldaNor cannot initialise the session
     */
    void authenticate(String sdfURL, String serviceURI, String sessionID, Credentials[] credentials)
            throws InvalidCredentials, RaldaNorInternalException, InvalidSDF, InvalidServiceID,
            InvalidSession
    {
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(sdfURL, serviceURI,
                sessionID);
        authenticate(sdfURL, serviceURI, request, credentials);
    }

    void authenticate(String sdfURL, String serviceURI, WSHttpServletRequestWrapper request,
            Credentials[] credentials) throws InvalidCredentials, RaldaNorInternalException, InvalidSDF,
            InvalidServiceID
    {
        if (credentials == null)
        {
            credentials = new Credentials[0];
        }

        final String[][] nameValues = credentialsAsArray(credentials);
        request.addParameters(nameValues[0], nameValues[1], null);

        ResultReader.isAuthenticated(process(sdfURL, serviceURI, request, null, false), credentials);
    }

    private static String[][] credentialsAsArray(Credentials[] credentials)
    {
        String[][] array = new String[2][credentials.length];
        for (int i = 0; i < credentials.length; i++)
        {
            final Credentials c = credentials[i];
            array[0][i] = c.getName();
            array[1][i] = c.getValue();
        }
        return array;
    }

    /**
     * Runs this service in the context of this session.
     * 
     * @param sdfURL
     *            the URL of the sdf that defines this service
     * @param sessionID
     *            the id of the session
     * @param serviceURI
     *            the service to run, can be null, in this case is <code>//a/a</code>
     * @return an XML document representing the result of running the service
     * @throws InvalidSDF
     *             if the sdf given in input is not valid
     * @throws RaldaNorInternalException
     *             if RaldaNor cannot initialise the session
     */
    Node run(String sdfURL, String sessionID, String serviceURI) throws RaldaNorInternalException,
            InvalidSDF, InvalidSession, InvalidServiceID
    {
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(sdfURL, serviceURI,
                sessionID);
        return doRun(sdfURL, serviceURI, request);
    }

    /**
     * Runs this service in the context of this session.
     * 
     * @param sdfURL
     *            the URL of the sdf that defines this service
     * @param sessionID
     *            the id of the session
     * @param serviceURI
     *            the service to run, can be null, in this case is <code>//a/a</code>
     * @param names
     *            names of the parameters used by this service as known by EF
     * @param values
     *            values for <code>parameters</code>
     * @return an XML document representing the result of running the service
     * @throws InvalidSDF
     *             if the sdf given in input is not valid
     * @throws RaldaNorInternalException
     *             if RaldaNor cannot initialise the session
     */
    Node run(String sdfURL, String sessionID, String serviceURI, String[] names, String[] values)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID
    {
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(sdfURL, serviceURI,
                sessionID);
        request.addParameters(names, values, null);
        return doRun(sdfURL, serviceURI, request);
    }

    /**
     * Runs this service in the context of this session.
     * 
     * @param sdfURL
     *            the URL of the sdf that defines this service
     * @param sessionID
     *            the id of the session
     * @param serviceURI
     *            the service to run, can be null, in this case is <code>//a/a</code>
     * @param values
     *            the option values passed to the service
     * @return an XML document representing the result of running the service
     * @throws InvalidSDF
     *             if the sdf given in input is not valid
     * @throws RaldaNorInternalException
     *             if RaldaNor cannot initialise the session
     */
    Node run(String sdfURL, String sessionID, String serviceURI, OptionValue[] values)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession, InvalidServiceID
    {
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(sdfURL, serviceURI,
                sessionID);
        request.addParameters(values);
        return doRun(sdfURL, serviceURI, request);
    }

    private Node doRun(String sdfURL, String serviceURI, WSHttpServletRequestWrapper request)
            throws RaldaNorInternalException, InvalidSDF, InvalidServiceID
    {
        WSHttpServletResponseWrapper response = this.requestManager.response();
        Node node = process(sdfURL, serviceURI, request, response, true);
        // if the resulting node has a term-err element, we need to throw an RaldaNorInternalException
        ResultReader.throwEFInternalExceptionIfNeeded(node);
        return node;
    }

    Node runAndTransform(String sdfURL, String sessionID, String serviceURI, OptionValue[] parameters,
            String format, Result xslResult) throws RaldaNorInternalException, InvalidSDF,
            InvalidServiceID, InvalidSession
    {
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(sdfURL, serviceURI,
                sessionID);
        WSHttpServletResponseWrapper response = this.requestManager.response();
        request.addParameters(parameters);
        Node node = process(sdfURL, serviceURI, request, response, true);
        ResultReader.throwEFInternalExceptionIfOutputExitCodeIsNotZero(node);
        Node outputNode = OutputUtils.getResultChildNode(node);
        Node outputContent = OutputUtils.getOutputContentNode(outputNode);

        // Make sure the request user is bound to the current context
        bindUserToCurrentContext(request);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("transformer.request", request);
        params.put("transformer.response", response);
        params.put("transformer.doc.in",
                new DOMSource(outputContent, ServerUtils.getFileFromRequest(request)));
        Properties preferredProperties = new Properties();
        preferredProperties.setProperty(OutputKeys.METHOD, format);
        params.put("transformer.preferred.out.props", preferredProperties);
        try
        {
            docTransformer.multiTransform(node, params, xslResult);
            return node;
        }
        catch (Exception exc)
        {
            throw new RaldaNorInternalException(exc.getMessage());
        }
    }

    private static void bindUserToCurrentContext(HttpServletRequest request)
    {
        if (ContextUtils.getContext().getUser() == null)
        {
            ContextUtils.getContext().setUser(ServerUtils.getUserFrom(request));
        }
    }

    Node discoverServices(String sessionID, String sdfURL, boolean keepHiddenServices)
            throws RaldaNorInternalException, InvalidSDF, InvalidSession
    {
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(WEBSERVICES_SDF, null,
                sessionID);
        final String pathSDF = WSUtils.retrievePathSDF(request, sdfURL);
        if (Utils.isVoid(pathSDF))
        {
            throw new InvalidSDF(pathSDF);
        }

        Document document = this.sdfTransformer.getSdfClone(pathSDF);

        Element discoveryElement = document.createElementNS("http://www.raldanor.com/2000/RaldaNor",
                "ef:discovery");
        Node oldRoot = document.replaceChild(discoveryElement, document.getDocumentElement());
        discoveryElement.appendChild(oldRoot);

        try
        {
            bindUserToCurrentContext(request);
            document = this.authorizationManager.applyACL(
                    this.sdfTransformer.transform(document, keepHiddenServices),
                    ServerUtils.getUserFrom(request).getUsername(), Utils.findPluginRoot(pathSDF));
            return document.getDocumentElement();
        }
        catch (Exception e)
        {
            if (getLog().isErrorEnabled())
            {
                getLog().error("transforming '" + pathSDF + "'", e);
            }

            throw new RaldaNorInternalException(e.getMessage());
        }
    }

    void expandEmbeds(String sessionID, String sdfURL, Document document, String serviceID)
            throws InvalidSDF, InvalidSession, RaldaNorInternalException
    {
        if (getLog().isDebugEnabled())
        {
            getLog().debug("Service (" + serviceID + ") in SDF (" + sdfURL + ")");
        }
        NodeList agents = document.getElementsByTagName("ef:agent");
        if (agents.getLength() <= 0)
        {
            if (getLog().isInfoEnabled())
            {
                getLog().info("no agent nodes found for (" + serviceID + ") in (" + sdfURL + ")");
            }
            return;
        }
        WSHttpServletRequestWrapper request = this.requestManager.sessionAwareRequest(sdfURL, null,
                sessionID);
        WSHttpServletResponseWrapper response = this.requestManager.response();
        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(response);
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());
        try
        {
            EmbedExpander.expandServiceEmbeds((Element) agents.item(0), serviceID);
        }
        finally
        {
            ContextUtils.getContext().remove("execution.context.request");
            ContextUtils.getContext().remove("execution.context.response");
        }
    }

    /**
     * Executes a plugin service using the "standard" RaldaNor server services.
     * 
     * @param sdfURL
     *            the SDF URL where the plugin and the service are declared
     * @param serviceURI
     *            the URI (URL under EF) of the service to run, can be null, in this case is
     *            <code>//a/a</code>
     * @param request
     *            a request wrapper containing the input parameters
     * @param response
     *            a response wrapper
     * @return an XML node with the service output
     * @throws RaldaNorInternalException
     * @throws InvalidServiceID
     *             if the service is not defined
     */
    private Node process(String sdfURL, String serviceURI, WSHttpServletRequestWrapper request,
            WSHttpServletResponseWrapper response, boolean mustExecute) throws RaldaNorInternalException,
            InvalidSDF, InvalidServiceID
    {
        if (request == null)
        {
            request = this.requestManager.request(sdfURL, null);
        }
        if (response == null)
        {
            response = this.requestManager.response();
        }
        final String efServiceURI = normalizeURI(Utils.isVoid(serviceURI)
                ? WSUtils.sdfURL2ServiceURI(sdfURL, FAKE_SERVICE_ID) : serviceURI);
        if (getLog().isDebugEnabled())
        {
            getLog().debug(
                    "SDF URL: " + sdfURL + " - SDF path: " + request.getPathTranslated() + " - ServiceURI: "
                            + efServiceURI + " - mustExecute: " + mustExecute);
        }
        request.setAttribute("EF_WEBSERVICE_REQUEST", Boolean.TRUE);

        // Set the "call.within.raldanor" to "true" to comply with the CXML execution
        request.setAttribute("call.within.raldanor", Boolean.TRUE);

        ContextUtils.getContext().setRequest(request);
        ContextUtils.getContext().setResponse(response);
        ContextUtils.getContext().setResponseProperties(new ResponseProperties());
        try
        {
            Node node = this.raldaNor.process(efServiceURI, request, response, mustExecute);
            if (getLog().isDebugEnabled())
            {
                getLog().debug(
                        "serviceURI: " + efServiceURI + " Node: \n"
                                + WSUtils.documentToString(node.getOwnerDocument()));
            }
            // fail unless the service is defined or is the fake service of the SDF
            if (this.serviceDefinitionStore.getService(efServiceURI) == null
                    && (!efServiceURI.equals(WSUtils.sdfURL2ServiceURI(sdfURL, FAKE_SERVICE_ID))))
            {
                if (getLog().isWarnEnabled())
                {
                    getLog().warn("Standard RaldaNor service (" + efServiceURI + ") not found");
                }
                throw new InvalidServiceID(efServiceURI);
            }
            return node;
        }
        finally
        {
            ContextUtils.getContext().remove("execution.context.request");
            ContextUtils.getContext().remove("execution.context.response");
        }
    }

    private static String normalizeURI(String serviceURI)
    {
        if (serviceURI == null)
        {
            return null;
        }
        else if (serviceURI.startsWith("///"))
        {
            return serviceURI.substring(serviceURI.lastIndexOf("//"));
        }
        else if (serviceURI.startsWith("//"))
        {
            return serviceURI;
        }
        else if (serviceURI.startsWith("/"))
        {
            return "/" + serviceURI;
        }
        else
        {
            return "//" + serviceURI;
        }
    }

    String getPath(String sdfURL) throws InvalidSDF, RaldaNorInternalException
    {
        return this.requestManager.request(sdfURL, null).getPathTranslated();
    }

    String getPath(String sdfURL, String sessionID) throws RaldaNorInternalException, InvalidSDF,
            InvalidSession
    {
        return WSUtils.retrievePathSDF(this.requestManager.sessionAwareRequest(sdfURL, null, sessionID),
                sdfURL);
    }

    String getDownloadURL(String sdfURL, String sessionID) throws RaldaNorInternalException, InvalidSDF,
            InvalidSession
    {
        return getDownloadURL(this.requestManager.sessionAwareRequest(sdfURL, null, sessionID));
    }

    private String getDownloadURL(HttpServletRequest request)
    {
        try
        {
            StringBuffer url = ServerUtils.getRootContextUrl(request);
            url.append(DownloadServlet.getServletPath());
            return url.toString();
        }
        catch (MalformedURLException mue)
        {
            if (getLog().isErrorEnabled())
            {
                getLog().error("Error with the request URL", mue);
            }
            return DownloadServlet.getServletPath();
        }
    }

    void logout(String sessionID) throws InvalidSession, RaldaNorInternalException
    {
        try
        {
            run(WEBSERVICES_SDF, sessionID, LOGOUT_URI);
        }
        catch (InvalidSDF e)
        {
            throw WSUtils.throwSystemFileNotFound(WEBSERVICES_SDF);
        }
        catch (InvalidServiceID e)
        {
            throw WSUtils.throwServiceNotFound(e.getServiceID());
        }
    }

    private Log getLog()
    {
        return LogFactory.getLog(getClass());
    }

}
