package com.raldanor.server.webservices;

import com.raldanor.common.utils.DateFormatter;
import com.raldanor.common.utils.Utils;
import com.raldanor.xml.XMLUtils;
import com.raldanor.server.utils.ServerUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class WSUtils {
	/**
	 * The root value inside an ef:flow servlet response
	 */
	public static final String TAG_EF_FLOW    = "ef:flow";
	
	static final String TAG_EF_SERVICE        = "ef:service"; //The root value inside an ef:service servlet response
	static final String TAG_EF_OPTION         = "ef:option";
	static final String TAG_EF_OUTPUT_OPTION  = "ef:output-option";
	static final String TAG_EF_ACTION         = "ef:action";
	
	static final String TAG_EF_FILE           = "ef:file";
	static final String TAG_EF_AGENT          = "ef:agent";
	
	// tag attributes
	public static final String ATTR_ID = "id";
	
	static final String ATTR_LABEL              = "label";
	static final String ATTR_TYPE               = "type";
	static final String ATTR_ENCNAME            = "enc-name";
	static final String ATTR_PATH               = "path";
	static final String ATTR_PLUGIN             = "plugin";
	static final String ATTR_SIZE               = "size";
	static final String ATTR_DIR                = "dir";
	static final String ATTR_TIMESTAMP          = "timestamp-long";
	static final String ATTR_EF_SPOOLER_EXTRA_RSPOOLER_ID = "_extra_rspooler_id";
	static final String ATTR_ENCURI             = "enc-uri";
	
	static final String SYSTEM_SDF              = "/lib/xml/com.raldanor.system.xml";
	static final String SPOOLER_ROOT_PATH       = "/";
	
	static final String CALL_WITHIN_RALDANOR  = "call.within.raldanor";
	
	private static final HttpServletRequestResponseProviderFactory rrFactory;

	private static final String SDF_PLACEHOLDER = "#WS_SDF#";
	private static final String SERVICE_PLACEHOLDER = "#WS_SERVICE#";
	private static final String SERVICE_NOT_FOUND = "Standard RaldaNor service " + SERVICE_PLACEHOLDER + " not found";
	private static final String SYSTEM_FILE_NOT_FOUND = "System file " + SDF_PLACEHOLDER + " not found";
	
	private static final Path[] VALID_SDF_SUBPATHS = {Paths.get("WEBAPP/lib/xml"), Paths.get("plugins")};
	private static final Set<Path> validPathCache = Collections.synchronizedSet(new HashSet<Path>());
	private static volatile Path efRootPath;

	private WSUtils() {  }

	/*
	 * Translates the sdfid used by the web services into the 
	 * sdf id used by the class EFInvoke. More precisely, "//eflocal/eflocal/app.show"
	 * is translated into "eflocal/app.show"
	 */
	static String wsServiceId2sdfServiceId(String serviceId) {
		if (Utils.isVoid(serviceId)) {
			return serviceId;
		}
		// indexOf('/', 2) skips the leading "//". For "//eflocal/eflocal/app.show" the slash is at
		// 9, giving "eflocal/app.show". With no further slash, the whole string is returned.
		return serviceId.substring(serviceId.indexOf('/', 2) + 1);
	}
		
	static String retrievePathSDF(HttpServletRequest req, String sdfUrl) throws RaldaNorInternalException, InvalidSDF {
		
		File file = new File(sdfUrl);
		// A path that already exists on disk is returned unchanged, without server-side
		// resolution.
		if (file.exists()) {
			return sdfUrl;
		}
		
		try {
			return ServerUtils.retrievePathSDF(req, sdfUrl);
		} catch (IllegalArgumentException iae) {
			throw new RaldaNorInternalException(iae.getMessage());
		} catch (RuntimeException exc) {
			throw new InvalidSDF(sdfUrl);
		}
	}

	static String sdfURL2ServiceURI(String sdfURL,  String serviceID) {
		// extract sdf file name
		int idx = sdfURL.lastIndexOf('/');
		String sdfName = sdfURL;
		if (idx >= 0) {
			sdfName = sdfURL.substring(idx + 1);
		}
		
		// remove extension
		idx = sdfName.toLowerCase().lastIndexOf(".xml");
		// Matching is case-insensitive and uses the last ".xml", and idx > 0 keeps a bare ".xml".
		// For example "/lib/xml/com.raldanor.system.xml" with "x" gives
		// "//com.raldanor.system/x".
		if (idx > 0) {
			sdfName = sdfName.substring(0, idx);
		}
		
		return "//" + sdfName + "/" + serviceID;
	}

	static HttpServletRequestResponseProvider getRequestResponseProvider() {
		return rrFactory.getRequestResponseProvider();
	}

	// convert credentials into a readable format that can be logged to the file
	static String toString(Credentials creds[]) {
		if (creds == null || creds.length == 0) {
			return "[]";
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		for (Credentials c : creds) {
			sb.append('(');

			if (c != null) {
				sb.append(c.getType() + ", ");
				sb.append(c.getName() + ", ");
				sb.append(c.getDescription());
			}
			sb.append(')');
		}
		sb.append(']');
		
		return sb.toString();
	}
	
	// convert options into a readable list that can be logged to the file
	static String toString(OptionValue opts[]) {
		if (opts == null || opts.length == 0) {
			return "[]";
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		for (OptionValue opt: opts) {
			sb.append('(');

			if (opt != null) {
				sb.append(opt.getId() + ": ");
					
				String values[] = opt.getValues();
				for (int j = 0; values != null && j < values.length; ++j) {
					// Avoids printing passwords to the log
					if("_password".equals(opt.getId())) {
						sb.append("<secret>");
					} else {
						sb.append(values[j]);
					}
					if (j < values.length - 1) {
						sb.append(", ");
					}
				}
			}
			sb.append(')');
		}
		sb.append(']');
		
		return sb.toString();
	}
	
	/**
	 * Converts an RFC 3339-formatted timestamp into a Long (number of milliseconds from January 1, 1970, 00:00:00 GMT)
	 * @param ts An RFC 3339 formatted string, or a number of milliseconds
	 * @return number of milliseconds from January 1, 1970, 00:00:00 GMT 
	 */
	static synchronized long timestamp2Long(String ts) {
		if (Utils.isVoid(ts)) {
			return 0;
		}
		try {
			return DateFormatter.parseDateAsRFC3339(ts).getTime();
		} catch(Exception pex) { 
		    // probably in long date format
 			return string2Long(ts);
		}
	}
	
	static FlowEntity item2Entity(Element item, Element items, String flowID, String servletURL){
		String filename = item.getAttribute("name");
		String path = items.getAttribute("path");
		// With vroot "home", path "/a" and name "f.txt", this gives "/home/a/f.txt".
		String fileParam = "/" + items.getAttribute("vroot") + path + "/" + filename;
		
		boolean isFile = item.getAttribute("type").equals("file");
		String size = item.getAttribute("size");
		String sizeParam = isFile ? "&_size=" + size : "";
		
		String downloadURL = servletURL + "/" + encode(filename) + "?_spooler=" + encode(flowID) + "&_file=" + encode(fileParam) + sizeParam + "&_plugin=fm";
		
		String flowPath;
		if(isFile) {
			flowPath = filename;  // name
		}
		else {
			// Directories get the full path, avoiding a double slash at the root: path "/" gives
			// "/d" and path "/a" gives "/a/d". Files keep the bare name.
			flowPath = path + (path.equals("/") ? "" : "/") + filename; // path up to name
		}
		
		return new FlowEntity(filename, string2Long(size), timestamp2Long(item.getAttribute("modified")), 
				downloadURL, isFile, flowPath);
	}

	static FlowEntity spooler2Entity(Element efFile, Element efSpooler, Element efShowSpooler, String servletURL) {
		if (efFile == null ||
				efSpooler == null ||
				efShowSpooler == null) {
			return null;
		}
		
		if (! efFile.getTagName().equals(TAG_EF_FILE) ||
				! efSpooler.getTagName().equals("ef:spooler") ||
				! efShowSpooler.getTagName().equals("ef:show-spooler")) {
			return null;
		}

		String encName = efFile.getAttribute(ATTR_ENCNAME);

		String fileParam = "&_file=" + efFile.getAttribute(ATTR_PATH);

		String sizeParam = efFile.getAttribute(ATTR_SIZE);
		sizeParam = !Utils.isVoid(sizeParam) ? "&_size=" + sizeParam : "";

		String plugin = efSpooler.getAttribute(ATTR_PLUGIN);
		String pluginParam = !Utils.isVoid(plugin) ? "&_plugin=" + plugin : "";

		// A plugin on the file overrides the one on the spooler.
		pluginParam = !Utils.isVoid(efFile.getAttribute(ATTR_PLUGIN)) ? "&_plugin=" + efFile.getAttribute(ATTR_PLUGIN) : pluginParam;

		String extrarspooleridParam = efSpooler.getAttribute(ATTR_EF_SPOOLER_EXTRA_RSPOOLER_ID);
		extrarspooleridParam = !Utils.isVoid(extrarspooleridParam) ? "&" + ATTR_EF_SPOOLER_EXTRA_RSPOOLER_ID + "=" + extrarspooleridParam : "";

		String spoolerParam = "?_spooler=" + efShowSpooler.getAttribute(ATTR_ENCURI);
		
		// Attribute values are appended as read, without going through encode.
		String downloadURL = servletURL + "/" + encName + spoolerParam + fileParam + sizeParam + pluginParam + extrarspooleridParam;
		
		return new FlowEntity(efFile.getAttribute("name"), 
				string2Long(efFile.getAttribute(ATTR_SIZE)), 
				timestamp2Long(efFile.getAttribute(ATTR_TIMESTAMP)),
				downloadURL, 
				Utils.isTrue(efFile.getAttribute(ATTR_DIR)) ? false : true, 
				efFile.getAttribute(ATTR_PATH));
	}
	
	//decodes an encoded string or value (including spaces)
	static String decode(String encodedString) {
		if (Utils.isVoid(encodedString)) {
			return encodedString;
		}
		try {
			return URLDecoder.decode(encodedString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset on every Java platform, so this fallback to the
			// default-charset overload is not expected to run.
			return URLDecoder.decode(encodedString);
		}
	}
	
	//encodes a string or value (including spaces)
	static String encode(String string) {
		if (Utils.isVoid(string)) {
			return string;
		}
		try {
			return URLEncoder.encode(string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return URLEncoder.encode(string);
		}
	}

	// converts an ef:flow element (i.e. an xml element having tag name ef:flow
	// and the following attributes: id, name, creation-time-long, life-time-long )
	// into a Flow instance (i.e. an object containing the following data:
	// id, name, creationTime, expirationTime)
	static Flow toFlowFromFlowTag(Element element) {
		return new Flow(element.getAttribute("id"),
				element.getAttribute("name"),
				string2Long(element.getAttribute("creation-time-long")),
				string2Long(element.getAttribute("life-time-long")));
	}

	// converts an ef:spooler element (i.e. an xml element having tag name ef:spooler
	// and the following tags: uri, ef:name, ef:creation-time(RFC 3339 format 
	// i.e. yyyy-MM-ddTHH:mm:ssZ) , ef:expiration-time (RFC 3339 format 
	// i.e. yyyy-MM-ddTHH:mm:ssZ)) into a Flow instance (i.e. an object containing 
	// the following data: id, name, creationTime, expirationTime)
	static Flow toFlowFromSpoolerTag(Element element) {
		return new Flow(element.getAttribute("uri"),
				getTagContents(element, "ef:name"),
				getTagContentsAsDateLong(element, "ef:creation-time"),
				getTagContentsAsDateLong(element, "ef:expiration-time"));
	}
	
	static String getTagContents(Element element, String name) {
		NodeList nodeList = element.getElementsByTagName(name);
		if (nodeList.getLength() > 0) {
			return nodeList.item(0).getTextContent();
		}
		
		return null;
	}

	// reads the first tag with the given name as a timestamp, -1 if missing or empty
	private static long getTagContentsAsDateLong(Element element, String name) {
		String value = getTagContents(element, name);
		if (!Utils.isVoid(value)) {
			if(value.endsWith("Z")) {
				// A trailing Z is removed before parsing. A missing or empty tag gives -1, whereas
				// an empty timestamp2Long input gives 0.
				value = value.substring(0, value.length()-1);
			}
			return timestamp2Long(value);
		}
		return -1;
	}

	private static long string2Long(String svalue) {
		if (svalue == null) {
			// A null or non-numeric value gives 0.
			return 0;
		}
		
		long value;
		try {
			value = Long.parseLong(svalue);
		} catch (NumberFormatException exc) {
			value = 0;
		}
		
		return value;
	}

	static {
		// The factory is obtained once when the class loads and then shared by all callers.
		rrFactory = HttpServletRequestResponseProviderFactory.sharedInstance();
	}

	static RaldaNorInternalException throwSystemFileNotFound(String sdf) {
		return new RaldaNorInternalException(
				SYSTEM_FILE_NOT_FOUND.replace(SDF_PLACEHOLDER, sdf));
	}

	static RaldaNorInternalException throwServiceNotFound(String serviceID) {
		return new RaldaNorInternalException(
				SERVICE_NOT_FOUND.replaceAll(SERVICE_PLACEHOLDER, serviceID));
	}

	static Path getEfRootRealPath() throws IOException {
		// Resolved lazily. Racing threads may each compute it, and volatile makes the stored Path
		// visible to all threads.
		if (efRootPath == null) {
			efRootPath = Paths.get(Utils.getEfRoot()).toRealPath();
		}
		return efRootPath;
	}


	static boolean isValidSdfPath(Path sdfPath) throws IOException {
		// The cache is keyed by the path as given and holds only valid results. Invalid paths are
		// checked again on every call.
		boolean isValid = validPathCache.contains(sdfPath);
		if (!isValid && sdfPath != null && sdfPath.getFileName().toString().endsWith(".xml")) {
			// the real path must be under one of the allowed subpaths of the RaldaNor root
			Path sdfRealPath = sdfPath.toRealPath();
			for(int i = 0; !isValid && i < VALID_SDF_SUBPATHS.length; ++i) {
				// Path.startsWith compares whole name elements, so "plugins2" does not match
				// "plugins". The real paths have links and ".." resolved on both sides.
				isValid = sdfRealPath.startsWith(getEfRootRealPath().resolve(VALID_SDF_SUBPATHS[i]));
			}
			if (isValid){
				synchronized (validPathCache) {
					validPathCache.add(sdfPath);
				}
			}
		}
		
		return isValid;
	}

	/**
	 * 
	 * Transforms a document into a string.
	 * 
	 * @param document The document to transforms.
	 * @return The document as a string.
	 */
	public static String documentToString(Document document)
		throws RaldaNorInternalException
	{
		try {
			return XMLUtils.documentToString(document);
		}
		catch (IOException e) {
			throw new RaldaNorInternalException(e.getMessage());
		}
		catch (TransformerException e) {
			throw new RaldaNorInternalException(e.getMessage());
		}
	}

	/**
	 * 
	 * Transforms a Node into a string.
	 * 
	 * @param node The node to transforms.
	 * @return The node as a string.
	 */
	public static String nodeToString(Node node)
		throws RaldaNorInternalException
	{
		try {
			return XMLUtils.nodeToString(node);
		}
		catch (IOException e) {
			throw new RaldaNorInternalException(e.getMessage());
		}
		catch (TransformerException e) {
			throw new RaldaNorInternalException(e.getMessage());
		}
	}
}
