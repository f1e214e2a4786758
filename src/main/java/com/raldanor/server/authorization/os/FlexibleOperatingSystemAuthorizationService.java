/*
 * Authenticates a login by running an external script and feeding it the request's credentials.
 * init reads and checks the username, sets environment values, parses the ef:signature elements of
 * the login document into credentialStructs, then collects the matching request parameters into
 * credentialValues. parseCredentials must run before getClientCredentials, because the latter only
 * walks credentialStructs. writeUserData joins credentialValues with the separator char and writes
 * them to the script's standard input. update records an error when the script produced no output.
 */
package com.raldanor.server.authorization.os;

import com.raldanor.common.User;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.authorization.AbstractAuthorizationService;
import com.raldanor.timing.Traced;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * Operating system based authentication. The credentials described by the
 * <ef:signature> tags of the login are passed to the ef.auth script.
 */

public class FlexibleOperatingSystemAuthorizationService extends
		AbstractAuthorizationService {

	private static final long serialVersionUID = 2010L;

	static final String FLEXIBLE_CONTEXT = "os";
	static final String FLEXIBLE_AUTH_SCRIPT = "ef.auth";
	static final String EFLOGIN_OPEN = "<ef:login";

	static final String SIGNATURE_TAG = "ef:signature";
	static final String SIGNATURE_ID_ATTR = "id";
	static final String SIGNATURE_LABEL_ATTR = "label";
	static final String SIGNATURE_TYPE_ATTR = "type";
	static final String SPACE = " ";

	/** credential char separator */
	protected char CREDENTIAL_SEPARATOR_CHAR = '\0';

	/**
	 * list of <ef:signature> tag found in <ef:login> tags
	 */
	ArrayList<TagSignatureStruct> credentialStructs = new ArrayList<TagSignatureStruct>();

	/**
	 * list of all values for attributes "id" of tag <ef:signature>
	 */
	ArrayList<String> credentialValues = new ArrayList<String>();

	/**
	 * 
	 * @param authorityName
	 *            the name of this instance
	 */
	public FlexibleOperatingSystemAuthorizationService(String authorityName) {
		super(authorityName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(String uri, HttpServletRequest request) {

		super.init(uri, request);

		setURI(uri);
		setEnv("EF_AGENT", uriToAgent());

		// A username rejected by isAllowed sets the error flag only when it is non-empty; an
		// absent or empty username leaves the user unset without an error.
		String user = getUsername(request);
		if (isAllowed(user)) {
			setUser(new User(user, "xxxxxx", ""));
		}else if(!Utils.isVoid(user)){
			setError(true);
			addErrorMessage(String.format("Username '%s' is invalid", user),this+".init");
			getLog().info("Username (" + user + ") is not allowed");
		}

		// FLEXIBLE_CONTEXT reaches the script as EF_CONTEXT.
		setEnv("EF_CONTEXT", FLEXIBLE_CONTEXT);

		// ------ XSD node parsing for ef:signature (these structures describes
		// login parameters)
		parseCredentials();

		// ----- live data for ef:signature (here are kept login parameters)
		credentialValues.addAll(getClientCredentials(user, request));
	}

	/**
	 * Helper method which return the list of the client credentials
	 * 
	 * @param username
	 * @param request
	 * @return the list of client credentials
	 */
	protected List<String> getClientCredentials(String username,
			HttpServletRequest request) {
		List<String> credentialList = new ArrayList<String>();
		boolean credentialsPassed = false;
		boolean credentialsNotPassed = false;
		String emptySignatureId = "";
		String emptySignatureLabel = "";
		for (int i = 0; i < credentialStructs.size(); i++) {
			String signatureId = credentialStructs.get(i).id();
			String signatureLabel = credentialStructs.get(i).label();
			String credential = request.getParameter(signatureId);
			if (!Utils.isVoid(credential)) {
				if (!credentialsPassed)
					credentialsPassed = true;
			}
			if (Utils.isVoid(credential)) {
				if (!credentialsNotPassed) {
					emptySignatureId = signatureId;
					emptySignatureLabel = signatureLabel;
					credentialsNotPassed = true;
				}
			}
			if (credentialsNotPassed && credentialsPassed) {
				setError(true);
				addErrorMessage("Missing credentials", "");
				getLog().warn("Credential for .login signature id("+ emptySignatureId+ "), label ("+ emptySignatureLabel+ ") is missing.");
			}
			if (credentialsPassed && !credentialsNotPassed) {
				// Both flags checked here mean the current credential is non-empty.
				credentialList.add(credential);
			}
		}
		// Any empty signature value marks the login as failed, even when no value was passed at
		// all.
		if (credentialsNotPassed)
			setError(true);
		return credentialList;
	}

	protected String getUsername(HttpServletRequest request) {
		return request.getParameter("_username");
	}

	@Traced(tag = "{$this.name()}.update")
	@Override
	public void update(Process process) {
		super.update(process);
		if (!isThereStdout()) {
			addErrorMessage("No output has been received from the Authentication process","");
			getLog().error("No output from authentication script (" + bin() + FLEXIBLE_AUTH_SCRIPT + ")");
		}
	}

	/**
	 * This method want to detect XSD structs for ef:signature.
	 */
	protected void parseCredentials() {

		Node loginNode = toNode(false);

		try {
			Document document = loginNode.getOwnerDocument();

			// A login with no children returns early, leaving credentialStructs empty, so
			// getClientCredentials then returns an empty list.
			if (!loginNode.hasChildNodes()) {
				getLog().error("Authority login is empty");
				return;
			}
			// getElementsByTagName searches the whole owner document in document order, not only
			// loginNode's subtree; allowedOption then filters by id.
			NodeList nloption = document.getElementsByTagName(SIGNATURE_TAG);
			Element optionE = null;
			Node currentN = null;
			TagSignatureStruct tagSig = null;

			for (int i = 0, length = nloption.getLength(); i < length; i++) {
				currentN = nloption.item(i);
				// The element-node check guards the cast to Element below.
				if (currentN.getNodeType() == Node.ELEMENT_NODE) {
					optionE = (Element) currentN;
					tagSig = new TagSignatureStruct(optionE);
					if (allowedOption(tagSig.id())) {
						credentialStructs.add(tagSig);
					}
				}
			}
		} catch (Exception exception) {
			if (getLog().isErrorEnabled()) {
				getLog().error("Unable to parse the login file for authority (" + name() + ")", exception);
			}
		} 
	}

	@Override
	protected String createCommandScript() {
		return bin() + FLEXIBLE_AUTH_SCRIPT;
	}

	@Traced
	@Override
	protected void writeUserData(Process process) throws IOException 
	{

		// The credential string is built before the process stream is opened, so a failure there
		// never leaves a half-written input.
		String credentials = getCredentialsString();

		final OutputStream outputStream = process.getOutputStream();
		if (outputStream != null) 
		{
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					outputStream));
			try {
				out.write(credentials);
				out.flush();
			} finally {
				// Closing the writer also closes the process's standard input, which tells the
				// script that no more credentials follow.
				out.close();
			}
		}
	}

	/**
	 * @return the title attribute of the login
	 */
	protected String createTitle() {
		return "title=\"Login to the Portal\"";
	}

	/** {@inheritDoc} */
	@Override
	protected String createDefaultBin() {
		// The trailing slash lets createCommandScript append the script name directly, giving
		// ${EF_ROOT}/plugins/<name>/bin/ef.auth after expansion.
		return Utils.expand("${EF_ROOT}/plugins/" + name() + "/bin/");
	}

	@Override
	protected String createDefaultLogin() {
		return "<ef:login xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" title=\"Login\" />";
	}

	protected String getCredentialsString() {
		// Each value is followed by CREDENTIAL_SEPARATOR_CHAR, and a null value is written as a
		// single space. For example, ["bob", null] with the default '\0' gives "bob\0 \0", and an
		// empty list gives "".
		StringBuilder creds = new StringBuilder();
		try {
			for (String credentialValue : credentialValues) {
				if (credentialValue == null) {
					credentialValue = SPACE;
				}
				creds.append(credentialValue);
				creds.append(CREDENTIAL_SEPARATOR_CHAR);
			}
		} catch (Exception exc) {
			getLog().error("Unexpected error", exc);
		}

		return creds.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "FlexibleOperatingSystemAuthorizationService";
	}
}
