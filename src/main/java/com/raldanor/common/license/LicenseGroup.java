package com.raldanor.common.license;

/**
 * The product and release an "ef-license-group" of a license file was issued for.
 */
public class LicenseGroup {

    private final String product;
    private final String release;

    LicenseGroup(String product, String release) {
        this.product = product;
        this.release = release;
    }

    public String getProduct() {
        return product;
    }

    public String getRelease() {
        return release;
    }
}
