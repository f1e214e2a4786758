package com.raldanor.server.authorization.os;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * One credential an authority's login asks for: an "ef:signature" element with its id (the
 * request parameter) and label.
 */
public class TagSignatureStruct implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private final String label;

    public TagSignatureStruct(Element signature) {
        this.id = signature.getAttribute(FlexibleOperatingSystemAuthorizationService.SIGNATURE_ID_ATTR);
        this.label = signature.getAttribute(FlexibleOperatingSystemAuthorizationService.SIGNATURE_LABEL_ATTR);
    }

    public String id() {
        return id;
    }

    public String label() {
        return label;
    }
}
