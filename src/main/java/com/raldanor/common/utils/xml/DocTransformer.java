package com.raldanor.common.utils.xml;

import java.util.Map;

import javax.xml.transform.Result;

import org.w3c.dom.Node;

/**
 * Turns a service's result into a page through the stylesheets its document names.
 */
public interface DocTransformer {

    /**
     * Transforms the source "transformer.doc.in" of the parameters (else the node) through each
     * xml-stylesheet the node's document names, in their order, into the result. The output properties
     * "transformer.preferred.out.props" apply to the last step; every other parameter is handed to the
     * stylesheets.
     */
    void multiTransform(Node node, Map<String, Object> parameters, Result result) throws Exception;
}
