package com.raldanor.common.license;

/**
 * The signature a document carries on its root element: the component and vendor of the OEM
 * license it was signed under, and the signature itself.
 */
public class OEMSignature {

    private final String component;
    private final String vendor;
    private final String signature;

    OEMSignature(String component, String vendor, String signature) {
        this.component = component;
        this.vendor = vendor;
        this.signature = signature;
    }

    public String component() {
        return component;
    }

    public String vendor() {
        return vendor;
    }

    public String signature() {
        return signature;
    }

    @Override
    public String toString() {
        return "OEMSignature (" + component + '@' + vendor + ")";
    }
}
