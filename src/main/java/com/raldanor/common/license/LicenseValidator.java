package com.raldanor.common.license;

import com.raldanor.common.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Properties;

import org.w3c.dom.Document;

/**
 * Validates <code>Licenses</code>, <code>Properties</code> and
 * <code>Documents</code>.
 */
public class LicenseValidator extends LicenseValidationBase {

    /**
     * Validates the signature associated with the <code>properties</code>.
     * 
     * @param properties
     *            <code>Properties</code> to be checked for validity.
     *            <code>Properties</code> must include a <code>signature</code>
     *            property that is removed before verification is executed. 
     * @throws IllegalArgumentException
     *             if a <code>null</code> properties object or an empty
     *             signature has been passed.
     * @throws SignatureValidationException
     *             if validation fails.
     */
    public void validate(Properties properties) throws SignatureValidationException {

        if(properties == null) {
            throw new IllegalArgumentException("Null properties");
        }

        String signature = properties.getProperty("signature");

        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }

        // The signature is not part of the signed content, so it is dropped before packing. This
        // changes the caller's Properties, which no longer hold a signature afterwards.
        properties.remove("signature");

        validate(properties, signature);
    }
    

    /**
     * Validates the signature associated with the <code>properties</code>.
     * 
     * @param properties
     *            <code>Properties</code> to be checked for validity.
     * @param signature Signature to be checked
     * @throws IllegalArgumentException
     *             if a <code>null</code> properties object or signature has been
     *             passed.
     * @throws SignatureValidationException
     *             if validation fails.
     */
    public void validate(Properties properties, String signature) throws SignatureValidationException {

        if(properties == null) {
            throw new IllegalArgumentException("Null properties");
        }

        // Repeats the checks of validate(Properties) because this entry point can be called
        // directly with a signature held apart from the properties.
        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }

        doValidate( LicenseUtil.pack(properties) , signature);
    }
    


    /**
     * Validates the {@link License}.
     * 
     * @param license
     *            <code>License</code> to be checked for validity.
     * @throws IllegalArgumentException
     *             if a <code>null</code> license has been passed.
     * @throws LicenseValidationException
     *             if validation fails.
     */
    public void validate(License license) throws LicenseValidationException {

        if(license == null) {
            throw new IllegalArgumentException("Null license");
        }

        Properties props = license.getProperties();

        // Product and release of the license group are written into the properties before
        // checking, so the signature is also verified over them. A license whose content is moved
        // under another product or release fails.
        props.setProperty("product", license.getLicenseGroup().getProduct());
        props.setProperty("release", license.getLicenseGroup().getRelease());

        try {
            validate(props);
        } catch (SignatureValidationException sve) {
            // The failing license is attached so callers can tell which one was rejected.
            throw new LicenseValidationException (sve.getMessage(), license);
        }
    }

    /**
     * Validates the {@link Document}.
     * 
     * @param document
     *            The document that is to be checked for validity.
     * @throws IllegalArgumentException
     *             if a <code>null</code> document has been passed.
     * @throws DocumentValidationException
     *             if validation fails.
     */
    public void validate(Document document) throws DocumentValidationException {

        if(document == null) {
            throw new IllegalArgumentException("Null document");
        }

        // An unsigned document is accepted without any check; only documents that carry a
        // signature can fail here.
        if (!LicenseUtil.isSigned(document)) {
            // no signature to be validated 
            return;
        }

        OEMSignature oemSignature = LicenseUtil.getOEMSignature(document);
        String signature = oemSignature.signature();

        // A signed document with an empty signature is an argument error, not a failed validation.
        if (Utils.isVoid(signature)) {
            throw new IllegalArgumentException("Null signature");
        }

        getLog().debug("Document Signature Object (" + oemSignature + ")");

        try {
            // The signed bytes are rebuilt from the document using the component and vendor named
            // in its own signature object.
            doValidate(
                    toByteArray(document, oemSignature.component(), oemSignature.vendor()),
                    signature);
        } catch (SignatureValidationException sve) {
            throw new DocumentValidationException (sve.getMessage());
        }
    }

    //================================ Private methods

    /**
     * Validates the <b>signature</b> over the <b>object</b>
     * @param packedObject the object that was (originally) signed
     * @param signature the signature to be checked
     * @throws SignatureValidationException if validation fails.
     */
    private void doValidate(byte packedObject[], String signature ) throws SignatureValidationException {

        try {
            Signature itsSignature = createSignature(packedObject);
            // The base64 text is decoded and checked against the packed bytes already fed to the
            // Signature in createSignature.
            boolean isVerified = itsSignature.verify (LicenseUtil.base64ToBytes(signature));
            itsSignature.initVerify(getPublicKey());
            itsSignature = null;

            // This message covers a check that ran but did not match; the catches below map setup
            // and format errors to the same exception type and keep the cause.
            if (!isVerified) {
                throw new SignatureValidationException ("Signature is not valid!");
            }
        } catch (NoSuchAlgorithmException nsae) {
            throw new SignatureValidationException ("Signature validation error: bad algorithm", nsae);
        } catch (InvalidKeyException ike) {
            throw new SignatureValidationException ("Signature validation error: bad key", ike);
        } catch (SignatureException se) {
            throw new SignatureValidationException ("Signature validation error: corrupt signature", se);
        }

    }




    /*
     * Create a <code>Signature</code> object, initialize it for verify and
     * feed it the packed object.
     */
    private Signature createSignature(byte packedObject[])
            throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // Verification uses the algorithm looked up as "A" and the public key from the base class;
        // both must match those used when signing.
        Signature signature = Signature.getInstance(LicenseUtil.getSigningAlgorithm("A"));
        signature.initVerify(getPublicKey());
        signature.update(packedObject);

        return signature;
    }
}
