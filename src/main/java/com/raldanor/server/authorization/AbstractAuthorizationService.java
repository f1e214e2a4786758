package com.raldanor.server.authorization;

import com.raldanor.common.service.BaseService;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An authority that logs users in by running a command: the command (createCommandScript) in the
 * authority's bin folder gets the credentials on its standard input (writeUserData), and its output
 * is the result of the login. The login is the "ef:login" element that lists the credentials the
 * authority asks for: conf/login.xml in the authority's plug-in, else createDefaultLogin.
 */
public abstract class AbstractAuthorizationService extends BaseService {

    private static final long serialVersionUID = 1L;

    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_][\\w.@-]*");

    private final String authorityName;
    private final List<String[]> errorMessages = new ArrayList<String[]>();

    protected AbstractAuthorizationService(String authorityName) {
        this.authorityName = authorityName;
        // The login command's output is read whole: no profile part comes before it.
        setWantsStartDelimiter(false);
    }

    /**
     * Starts a login: what an earlier login of this instance left is cleared.
     */
    public void init(String uri, HttpServletRequest request) {
        resetBuffers();
        errorMessages.clear();
        setError(false);
    }

    /**
     * Runs the login command with the authority's environment and the credentials on its standard
     * input.
     *
     * @return true when the command accepted the user: it answered and ended with 0
     */
    public boolean authenticate() {
        if (hasErrors() || getUser() == null) {
            return false;
        }
        try {
            final ProcessBuilder builder = new ProcessBuilder(createCommandScript());
            for (String name : getEnv().stringPropertyNames()) {
                builder.environment().put(name, getEnv().getProperty(name));
            }
            final Process process = builder.start();
            try {
                writeUserData(process);
            } finally {
                update(process);
            }
        } catch (IOException exc) {
            getLog().error("Unable to run the login command of authority (" + name() + ")", exc);
            addErrorMessage("The login could not be checked", this + ".authenticate");
            return false;
        }
        if (exitCode() != 0) {
            addErrorMessage("Invalid credentials for user (" + getUser().getUsername() + ")", this + ".authenticate");
            return false;
        }
        return isThereStdout();
    }

    public String name() {
        return authorityName;
    }

    protected String uriToAgent() {
        return Utils.uriToAgent(URI());
    }

    protected String bin() {
        return createDefaultBin();
    }

    /**
     * @param message the message shown with the login
     * @param source where the error was found
     */
    protected void addErrorMessage(String message, String source) {
        errorMessages.add(new String[] {message, source});
    }

    /**
     * @return true for a credential id the login may ask for
     */
    protected boolean allowedOption(String option) {
        return !Utils.isVoid(option);
    }

    /**
     * @return true for a well formed user name: letters, digits, '_', '.', '@' and '-', not
     *         starting with '.', '@' or '-'
     */
    protected boolean isAllowed(String user) {
        return !Utils.isVoid(user) && USERNAME.matcher(user).matches();
    }

    /**
     * @param withErrors whether the error messages of the last login are added to the login
     * @return the "ef:login" element of this authority
     */
    public Node toNode(boolean withErrors) {
        final Document document;
        try {
            final File login = new File(Utils.expand("${EF_ROOT}/plugins/" + name() + "/conf/login.xml"));
            document = getParser().parse(login.isFile() ? new InputSource(login.toURI().toString())
                : new InputSource(new StringReader(createDefaultLogin())));
        } catch (SAXException | IOException exc) {
            throw new IllegalStateException("Invalid login for authority (" + name() + ")", exc);
        }
        final Element login = document.getDocumentElement();
        if (withErrors) {
            for (String[] errorMessage : errorMessages) {
                final Element error = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:error");
                error.setAttribute("type", "authorization");
                error.setAttribute("source", errorMessage[1]);
                final Element message = document.createElementNS("http://www.raldanor.com/2000/RaldaNor", "ef:message");
                message.setTextContent(errorMessage[0]);
                error.appendChild(message);
                login.appendChild(error);
            }
        }
        return login;
    }

    /**
     * @return the path of the command that logs the user in
     */
    protected abstract String createCommandScript();

    /**
     * Writes the credentials to the standard input of the login command.
     */
    protected abstract void writeUserData(Process process) throws IOException;

    /**
     * @return the folder of the login command, ending with '/'
     */
    protected abstract String createDefaultBin();

    protected abstract String createDefaultLogin();
}
