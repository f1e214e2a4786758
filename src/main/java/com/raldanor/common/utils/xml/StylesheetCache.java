package com.raldanor.common.utils.xml;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.TransformerHandler;

/**
 * Gives transformers of stylesheets compiled once and kept while they don't change.
 */
public interface StylesheetCache {

    Transformer getTransformer(Source source) throws TransformerException;

    TransformerHandler getTransformerHandler(Source source) throws TransformerException;
}
