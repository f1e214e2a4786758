package com.raldanor.common.license;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of the license validator: the key that signatures are verified with, and the signed form of
 * a document.
 */
public abstract class LicenseValidationBase {

    /**
     * The key that verifies license signatures is the issuer's public key ("license.epk"). It is
     * not part of this project and nothing supplies it, so no signature can be verified: every
     * validation fails with this exception.
     */
    protected PublicKey getPublicKey() throws InvalidKeyException {
        throw new InvalidKeyException("The license public key (" + LicenseConstants.LICENSE_PUBKEY_FILENAME
            + ") is not available");
    }

    /**
     * @return the document without its signature attribute, followed by the component and vendor
     *         it was signed for, UTF-8
     */
    protected byte[] toByteArray(Document document, String component, String vendor) throws SignatureValidationException {
        final Document unsigned = (Document) document.cloneNode(true);
        final Element root = unsigned.getDocumentElement();
        root.removeAttribute(LicenseConstants.ATTR_SIGNATURE);
        final StringWriter writer = new StringWriter();
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(unsigned), new StreamResult(writer));
        } catch (TransformerException te) {
            throw new SignatureValidationException("Unable to serialize the signed document", te);
        }
        writer.append(component).append('@').append(vendor);
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    protected Log getLog() {
        return LogFactory.getLog(getClass());
    }
}
