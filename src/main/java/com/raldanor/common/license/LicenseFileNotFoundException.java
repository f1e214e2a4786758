package com.raldanor.common.license;

/**
 * A license file that does not exist or cannot be read.
 */
public class LicenseFileNotFoundException extends StandardLicenseException {

    public LicenseFileNotFoundException() {
        super("License file not found");
    }

    public LicenseFileNotFoundException(String message) {
        super(message);
    }
}
