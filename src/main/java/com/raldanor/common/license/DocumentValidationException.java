package com.raldanor.common.license;

/**
 * A signed document whose signature does not verify.
 */
public class DocumentValidationException extends StandardLicenseException {

    public DocumentValidationException(String message) {
        super(message);
    }
}
