/*
 * Decides whether licenses can be used and meters their tokens. check runs, in order, the
 * validator's signature check, an exact release match, the expiry check and whether the license's
 * addresses cover this server, and throws at the first failure; initChecks, getStatus and
 * checkResult reuse it on the licenses of the table. A request picks its license through the
 * USED_LICENSE_ID attribute, and checkToken adds a rule to check: a session without tokens may
 * take them only while the units in use leave room. Token counts live in the TokenAllocationTable,
 * which getToken fills per session and the release methods empty per session id.
 */
package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;
import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import com.raldanor.xml.DocParser;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Checks the licenses of the license table (signature, release, expiration, address) and their
 * tokens, which the token allocation table counts per HTTP session.
 */
public class LicenseChecker {

    private static final String EF_NAMESPACE_URI = "http://www.raldanor.com/2000/RaldaNor";
    /**
     * Only these properties, and only the ones set on the license, are copied as attributes of
     * ef:license by toElement.
     */
    private static final String[] STATUS_ATTRIBUTES = {LicenseConstants.ATTR_TYPE, LicenseConstants.ATTR_COMPONENT,
        LicenseConstants.ATTR_VENDOR, LicenseConstants.ATTR_EXPIRY, LicenseConstants.ATTR_IP, LicenseConstants.ATTR_LICENSEE};

    private final LicenseTable licenses;
    private final LicenseValidator validator;
    private final TokenAllocationTable tokenTable;
    private HostlistFile hostlistFile;

    public LicenseChecker(LicenseTable licenses, LicenseValidator validator, TokenAllocationTable tokenTable) {
        this.licenses = licenses;
        this.validator = validator;
        this.tokenTable = tokenTable;
    }

    /**
     * Checks every license of the table again and logs which ones can be used.
     */
    public void initChecks() {
        // Every exception that check declares is caught here as StandardLicenseException, so one
        // bad license only logs a warning and the loop goes on; an unchecked exception would still
        // stop it.
        for (License license : licenses.toArray()) {
            try {
                check(license);
                getLog().info("License (" + license.id() + ") is valid");
            } catch (StandardLicenseException exc) {
                getLog().warn("License (" + license.id() + ") cannot be used: " + exc.getMessage());
            }
        }
    }

    public void check(License license) throws LicenseValidationException, InvalidLicenseVersionException,
            ExpiredLicenseException, InvalidLicenseIpException, InvalidLicenseException, SystemValidationException {
        check(license, validator);
    }

    public void check(License license, LicenseValidator licenseValidator) throws LicenseValidationException,
            InvalidLicenseVersionException, ExpiredLicenseException, InvalidLicenseIpException,
            InvalidLicenseException, SystemValidationException {
        // The validator runs first, so a license that fails it never reaches the release, expiry
        // or address checks.
        licenseValidator.validate(license);

        final String release = license.getLicenseGroup().getRelease();
        // The release must equal MAJ_MIN_RELEASE exactly; the exception records the expected and
        // actual values for its caller.
        if (!LicenseConstants.MAJ_MIN_RELEASE.equals(release)) {
            final InvalidLicenseVersionException exc = new InvalidLicenseVersionException(
                "License (" + license.id() + ") is for release (" + release + "), not ("
                    + LicenseConstants.MAJ_MIN_RELEASE + ")", license);
            exc.setExpected(LicenseConstants.MAJ_MIN_RELEASE);
            exc.setActual(release);
            throw exc;
        }
        // A license counts as expired as soon as its date lies before the current time.
        if (license.getExpirationDate().before(new Date())) {
            throw new ExpiredLicenseException("License (" + license.id() + ") expired on (" + license.getExpiration() + ")", license);
        }
        if (!coversLocalAddress(license)) {
            throw new InvalidLicenseIpException("License (" + license.id() + ") does not cover this server", license);
        }
    }

    private static boolean coversLocalAddress(License license) throws SystemValidationException {
        final InetAddress address;
        try {
            address = InetAddress.getLocalHost();
        } catch (UnknownHostException uhe) {
            // A host name that does not resolve is reported as a system failure, not as a license
            // that fails to cover this server.
            throw new SystemValidationException("Unable to find the address of this server: " + uhe.getMessage());
        }
        for (String ip : license.getIpArray()) {
            if (LicenseUtil.isIpAny(ip)) {
                return true;
            }
            if (address instanceof Inet4Address) {
                final long local = LicenseUtil.ipToLong(address.getHostAddress());
                final String[] bounds = ip.split("-");
                if (local >= LicenseUtil.ipToLong(bounds[0]) && local <= LicenseUtil.ipToLong(bounds[bounds.length - 1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the license the request asks for: its USED_LICENSE_ID attribute, else the base one
     */
    private License requestedLicense(HttpServletRequest request) throws NoSuchLicenseException {
        final Object id = request.getAttribute(LicenseConstants.USED_LICENSE_ID);
        // Without the attribute, the request uses the base license; any attribute value is turned
        // into an id by toString.
        final String licenseId = id == null ? License.DEFAULT_EF_LICENSE_ID : id.toString();
        final License license = licenses.get(licenseId);
        if (license == null) {
            throw new NoSuchLicenseException("No license (" + licenseId + ") has been loaded");
        }
        return license;
    }

    /**
     * Checks the license of the request.
     *
     * @return that license
     */
    public License check(HttpServletRequest request) throws NoSuchLicenseException, LicenseValidationException,
            InvalidLicenseVersionException, ExpiredLicenseException, InvalidLicenseIpException,
            InvalidLicenseException, SystemValidationException {
        final License license = requestedLicense(request);
        check(license);
        return license;
    }

    /**
     * Checks the license of the request and that the request's session holds its tokens or can
     * take them.
     */
    public void checkToken(HttpServletRequest request) throws NoSuchLicenseException, NoTokenAvailableException,
            LicenseValidationException, InvalidLicenseVersionException, ExpiredLicenseException,
            InvalidLicenseIpException, InvalidLicenseException, SystemValidationException {
        // A session that already holds tokens of the license always passes. Another session passes
        // only if the tokens in use plus one user's units fit within the license's units: with 10
        // units and 3 per user, 7 in use gives 10 and passes, while 8 in use gives 11 and throws.
        final License license = check(request);
        if (!tokenTable.hasToken(request.getSession(), license.id())
                && tokenTable.tokens(license.id()) + license.getUnitsPerUserInt() > license.getUnitsInt()) {
            throw new NoTokenAvailableException("All the units of license (" + license.id() + ") are in use", license);
        }
    }

    public void getToken(HttpServletRequest request) throws NoSuchLicenseException {
        // Takes the units without checking the license or the free units; checkToken is the method
        // that does both.
        final License license = requestedLicense(request);
        tokenTable.getTokens(request.getSession(), license.id(), license.getUnitsPerUserInt());
    }

    public void releaseToken(HttpSession session) {
        // Releases by the session's id, just as releaseSessionLicenses does for a bare id.
        tokenTable.releaseSessionLicenses(session.getId());
    }

    public void releaseSessionLicenses(String sessionId) {
        tokenTable.releaseSessionLicenses(sessionId);
    }

    public int tokens(String licenseId) {
        return tokenTable.tokens(licenseId);
    }

    public void setHostlistFile(HostlistFile hostlistFile) {
        this.hostlistFile = hostlistFile;
    }

    /**
     * @return "ef:license-status" with an "ef:license" per valid license (its "ef:units" of which
     *         the text is the tokens in use, and its "ef:owner-list") and an "ef:error" per license
     *         that failed its check
     */
    public Document getStatus() {
        final Document document = Utils.locate(DocParser.class).newDocument();
        final Element status = document.createElementNS(EF_NAMESPACE_URI, "ef:license-status");
        document.appendChild(status);
        // A license whose id is missing from this map gets an empty owner list.
        final Map<String, List<SessionDetails>> owners = tokenTable.getLicenseSessionMap();
        for (License license : licenses.toArray()) {
            try {
                check(license);
                // Only licenses that pass check are listed. Each failing one becomes an ef:error
                // with a title and a message, so the document is still returned even when all of
                // them fail.
                status.appendChild(toElement(document, license, owners.getOrDefault(license.id(),
                    Collections.<SessionDetails>emptyList())));
            } catch (StandardLicenseException exc) {
                final Element error = document.createElementNS(EF_NAMESPACE_URI, "ef:error");
                error.setAttribute("type", "license");
                append(document, error, "ef:title", "License Error (" + license.id() + ")");
                append(document, error, "ef:message", exc.getMessage());
                status.appendChild(error);
            }
        }
        return document;
    }

    private Element toElement(Document document, License license, List<SessionDetails> owners) {
        final Element licenseEl = document.createElementNS(EF_NAMESPACE_URI, "ef:license");
        licenseEl.setAttribute(LicenseConstants.ATTR_PRODUCT, license.getLicenseGroup().getProduct());
        final Properties properties = license.getProperties();
        for (String name : STATUS_ATTRIBUTES) {
            if (properties.getProperty(name) != null) {
                licenseEl.setAttribute(name, properties.getProperty(name));
            }
        }
        // The text is the number of tokens now in use, and the max attribute is the license's
        // total units.
        append(document, licenseEl, "ef:units", String.valueOf(tokens(license.id())))
            .setAttribute("max", license.getUnits());
        final Element ownerList = append(document, licenseEl, "ef:owner-list", null);
        for (SessionDetails owner : owners) {
            final Element ownerEl = append(document, ownerList, "ef:owner", owner.getUsername());
            ownerEl.setAttribute("type", owner.getType());
            // Each owner's units come from that owner's own token map for this license id.
            ownerEl.setAttribute("units", String.valueOf(owner.getLicenseTokens().get(license.id())));
        }
        return licenseEl;
    }

    /**
     * A null text leaves the element empty, as for ef:owner-list.
     */
    private static Element append(Document document, Element parent, String name, String text) {
        final Element child = document.createElementNS(EF_NAMESPACE_URI, name);
        if (text != null) {
            child.setTextContent(text);
        }
        parent.appendChild(child);
        return child;
    }

    /**
     * Removes from the result element the descendants whose "licensed" attribute names a component
     * that has no valid license.
     */
    public Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException {
        // For a Document, the list includes the root element; for an Element, it holds only
        // descendants, so the element itself is never removed.
        final NodeList elements = resultNode instanceof Document ? ((Document) resultNode).getElementsByTagName("*")
            : ((Element) resultNode).getElementsByTagName("*");
        // The list is live and in document order. Going backwards, removing an element drops only
        // it and its descendants, which lie after it and have already been visited, so no
        // unvisited index shifts.
        for (int i = elements.getLength() - 1; i >= 0; i--) {
            final Element element = (Element) elements.item(i);
            final String component = element.getAttribute(LicenseConstants.XML_ATTR_LICENSED);
            if (!Utils.isVoid(component) && !hasValidLicense(component)) {
                element.getParentNode().removeChild(element);
            }
        }
        return resultNode;
    }

    private boolean hasValidLicense(String component) {
        // The first license of the component that passes check is enough. A component with no
        // license, or whose licenses all fail, is not licensed, and each failure is logged at
        // debug level.
        for (License license : licenses.toArray()) {
            if (component.equals(license.getComponent())) {
                try {
                    check(license);
                    return true;
                } catch (StandardLicenseException exc) {
                    getLog().debug("License (" + license.id() + ") of (" + component + ") cannot be used: " + exc.getMessage());
                }
            }
        }
        return false;
    }

    private Log getLog() {
        // The log is looked up on each call rather than held in a field.
        return LogFactory.getLog(getClass());
    }
}
