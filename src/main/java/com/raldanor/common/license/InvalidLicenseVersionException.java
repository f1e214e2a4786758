package com.raldanor.common.license;

import com.raldanor.common.utils.Version;

/** Thrown when the version field of the License does not match the current version of RaldaNor */
public class InvalidLicenseVersionException extends StandardLicenseException {
    /** Version expected by RaldaNor */
    private String expected;
    /** Version detected from License */
    private String actual;

    /** Construct an InvalidLicenseVersionException with a default message */
    public InvalidLicenseVersionException() {
        // The default message names the product constant and the running release.
        super("Invalid License for this product version (" + LicenseConstants.PRODUCT + ", " + Version.RELEASE + ")");
    }

    /**
     * Construct an InvalidLicenseVersionException with a specified message
     *
     * @param msg a description of the error
     */
    public InvalidLicenseVersionException(String msg) {
        super(msg);
    }

    /**
     * Construct an InvalidLicenseVersionException with a specified message and the License where the error occurred.
     *
     * @param msg a description of the error
     * @param license License instance causing the exception
     */
    public InvalidLicenseVersionException(String msg, License license) {
        super(msg, license);
    }

    /**
     * Returns the expected version
     *
     * @return the expected version
     */
    public String getExpected() {
        // Null unless setExpected was called. The setters are package-private, so only code in
        // this package can fill these fields.
        return expected;
    }

    /**
     * Sets the version expected to validate the License
     *
     * @param expected the expected version of the License
     */
    void setExpected(String expected) {
        this.expected = expected;
    }

    /**
     * Returns the actual version retrieved from the License
     *
     * @return the actual version of the License
     */
    public String getActual() {
        // Null unless setActual was called; the constructors never set it.
        return actual;
    }

    /**
     * Sets the version found in the License
     *
     * @param actual the real version field of the License
     */
    void setActual(String actual) {
        this.actual = actual;
    }
}
