package com.raldanor.server.webservices;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

/**
 * Simple HttpServletRequestWrapper used by the WebServices to invoke
 * local services
 * 
 * Only a subset of methods are implemented.
 *
 */
public class WSHttpServletRequestWrapper
	extends		HttpServletRequestWrapper
{
	private static final String CID_PREFIX		= "cid:";
	private static final String UUID_PREFIX		= "uuid:";
	private static final String CID_NAME_PREFIX		= "cid.name.";
	private static final String CID_FILENAME_PREFIX	= "cid.filename.";

	private final String							pathTranslated;
	private final Hashtable<String, String[]> 		parameters;
	private HttpSession session;

	public WSHttpServletRequestWrapper(HttpServletRequest request, String sdfURL)
		throws RaldaNorInternalException, InvalidSDF
	{
		super(request);
		pathTranslated	= WSUtils.retrievePathSDF(request, sdfURL);
		// The SDF path must resolve and its real location must lie under an allowed SDF directory;
		// otherwise InvalidSDF carries the URL as passed in.
		if (pathTranslated == null || !isValidSdfPath(pathTranslated)) {
			throw new InvalidSDF(sdfURL);
		}
		// Parameters start empty, and the parameter getters read only this table, never the
		// wrapped request's parameters.
		parameters		= new Hashtable<String, String[]>();
	}

	@Override
	public String getPathTranslated() {
		return pathTranslated;
	}

	private boolean isValidSdfPath(String sdfPath) {
		boolean isValid = false;
		try{
			isValid = WSUtils.isValidSdfPath(Paths.get(sdfPath));
		} catch (IOException ioe) {
			// An IOException, for example a path that does not exist, is logged and counts as
			// invalid.
			getLog().error(String.format("Error validating sdf path (%s): %s", sdfPath, ioe.getMessage()));
		}
		return isValid;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return parameters.keys();
	}
	@Override
	public String[] getParameterValues(String key) {
		return parameters.get(key);
	}
	@Override
	public String getParameter(String key) {
	    // Hashtable rejects null keys, so a null name throws here. Only the first stored value is
	    // returned.
	    if (parameters.containsKey(key)) {
	        return getParameterValues(key)[0];
	    } else {
	        return null;
	    }
	}

	void addParameter(String name, String value) {
		addParameter(name, new String[] { value });
	}
	
	void addParameter(String name, String[] values) {
		this.parameters.put(name, values);
	}

	void addParameters(OptionValue[] options) {
		if (options == null ||
			options.length <= 0) {
			return;
		}

		String optValues[];
		String optId;
		String cid;
		int nrAttach = 0;
		for (int i = 0; i < options.length; ++i) {
			if (options[i].getValues() != null &&
				options[i].getValues().length > 0) {
				optValues = options[i].getValues();
			} else {
				// no values: use a single empty value
				optValues = new String[1];
				optValues[0] = "";
			}
			
			// attachments having multiple option values are all added,
			// using sequential ids, e.g. 
			//	arr_upl -> arr_upl_1
			//	arr_upl -> arr_upl_2
			//	arr_upl -> arr_upl_3
			
			if(options[i].isAttachment()) {
				for (int j = 0; j < optValues.length; ++j) {
					if (optValues.length > 1 ) {
						optId = options[i].getId() + "_" + (j+1);
					} else {
						optId = options[i].getId();
					}
					
					addParameter(optId, optValues[j]);
					
					// The counter runs across all attachment options. For options a (two values)
					// and b (one value), cids 0, 1 and 2 map to a_1, a_2 and b.
					cid = "" + nrAttach;
					setAttribute(CID_NAME_PREFIX + cid, optId);
					setAttribute(CID_FILENAME_PREFIX + cid, optValues[j]);
					
					++nrAttach;
				}
			} else {
				addParameter(options[i].getId(), optValues);
			}
		}

	}
	
	/**
	 * 
	 * Set all the parameters.
	 * 
	 * @param paramNames an array of parameter names
	 * @param paramValues an array of parameter values
	 * @param paramAttach an array of boolean values, substituted by the attachment 
	 * 		id (cid) we are setting, if null no attachments are defined
	 */
	void addParameters(String[] paramNames, String[] paramValues, String[] paramAttach) {
		if (paramNames == null) {
			return;
		}
		
		String cid;
		// if no values are set create empty ones
		if (paramValues == null) {
			paramValues = new String[paramNames.length];
		}
		// if no attachements are set create empty ones
		if (paramAttach == null) {
			paramAttach = new String[paramNames.length];
		}
		
		// add attachments counter
		int nrAttach = 0;
		
		// Add all parameters.
		for(int i = 0; i < paramNames.length; ++i) {
			// paramValues needs at least as many entries as paramNames, but paramAttach may be
			// shorter. Missing attach entries mean plain parameters.
			addParameter(paramNames[i], paramValues[i]);
			// check if id needs to be set
			if(i < paramAttach.length &&
					paramAttach[i] != null) {
				cid = "";
				boolean setAttach = false;
				// A true value takes the running counter as cid; "cid:x" or "uuid:x" takes the
				// suffix. All three forms advance the counter, so true after "cid:abc" gets cid 1,
				// not 0.
				if (Utils.isTrue(paramAttach[i])){
					cid = "" + nrAttach;
					setAttach = true;
				} else {
					if (paramAttach[i].startsWith(CID_PREFIX)) {
						cid = paramAttach[i].substring(CID_PREFIX.length());
						setAttach = true;
					} else if (paramAttach[i].startsWith(UUID_PREFIX)) {
						cid = paramAttach[i].substring(UUID_PREFIX.length());
						setAttach = true;
					}
				}
				
				if (setAttach) {
					++nrAttach;
					setAttribute(CID_NAME_PREFIX + cid, paramNames[i]);
					setAttribute(CID_FILENAME_PREFIX + cid, paramValues[i]);
				}
			}
		}
	}

	@Override
	public HttpSession getSession() {
		if (session == null) {
			// Until setSession receives a non-null session, the wrapped request supplies it.
			return super.getSession();
		}
		return session;
	}

	@Override
	public HttpSession getSession(boolean create) {
		if (session == null) {
			return super.getSession(create);
		}
		return session;
	}
	
	/**
	 * Set a session for this request, we use the session of the request wrapped
	 * by this wrapper if the passed one is null
	 * @param session the session to use
	 */
	void setSession(HttpSession session) {
		// A null argument is ignored, so once a session is set it cannot be cleared.
		if (session != null) {
			this.session = session;
		}
	}

	private Log getLog() {
		return LogFactory.getLog(getClass());
	}
}
