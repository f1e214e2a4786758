package com.raldanor.common.license;

/**
 * A license that does not cover the address of this server.
 */
public class InvalidLicenseIpException extends StandardLicenseException {

    public InvalidLicenseIpException(String message, License license) {
        super(message, license);
    }
}
