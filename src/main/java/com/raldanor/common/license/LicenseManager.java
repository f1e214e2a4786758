package com.raldanor.common.license;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Checks the licenses and hands out their tokens to the HTTP sessions.
 */
public interface LicenseManager {

    /**
     * Checks the license the request needs and allocates its tokens to the request's session.
     */
    void getToken(HttpServletRequest request) throws LicenseConflictException, InvalidLicenseVersionException,
            InvalidLicenseIpException, ExpiredLicenseException, DocumentValidationException,
            LicenseValidationException, NoTokenAvailableException, NoSuchLicenseException,
            InvalidLicenseException, SystemValidationException;

    /**
     * Checks the license the request needs, for a run that holds no session of its own.
     */
    void check(HttpServletRequest request) throws LicenseConflictException, InvalidLicenseVersionException,
            InvalidLicenseIpException, ExpiredLicenseException, LicenseValidationException,
            NoTokenAvailableException, NoSuchLicenseException, InvalidLicenseException, SystemValidationException;

    void register(LicensedComponent component);

    /**
     * @return the license status: an "ef:license" element per valid license, an "ef:error" per
     *         license that failed its check
     */
    Document getStatus();

    /**
     * @return the result node without the elements whose license is not valid
     */
    Node checkResult(HttpServletRequest request, Node resultNode) throws NoSuchLicenseException;

    void releaseSessionLicenses(String sessionId);
}
