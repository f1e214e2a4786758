/*
 * Runs a DOM node through the chain of stylesheets named by the xml-stylesheet instructions at the
 * top level of its document, and each step's output feeds the next. stylesheets collects and
 * resolves the hrefs. multiTransform asks the factory's cache for one transformer per sheet, keeps
 * intermediate results as DOM trees and writes only the last step to the caller's result.
 */
package com.raldanor.common.utils.xml;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * Transforms through the stylesheets of the portal's stylesheet cache.
 */
public class JAXPTransformer implements DocTransformer {

    /**
     * Takes the first href value, in either kind of quotes, from an instruction's data;
     * instructions without one are skipped.
     */
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']");

    private final StylesheetCacheFactory stylesheetCacheFactory;

    public JAXPTransformer(final StylesheetCacheFactory stylesheetCacheFactory) {
        this.stylesheetCacheFactory = stylesheetCacheFactory;
    }

    @Override
    public void multiTransform(final Node node, final Map<String, Object> parameters, final Result result)
            throws Exception {
        // A Document has no owner document, so it is used as itself.
        final Document document = node instanceof Document ? (Document) node : node.getOwnerDocument();
        Source in = (Source) parameters.get("transformer.doc.in");
        if (in == null) {
            in = new DOMSource(node, document.getDocumentURI());
        }
        // Relative hrefs resolve against the document's URI, or else the source's system id; for
        // example, base file:/portal/page.xml with href a.xsl gives file:/portal/a.xsl.
        final List<String> sheets = stylesheets(document, document.getDocumentURI() != null
                ? document.getDocumentURI() : in.getSystemId());
        final StylesheetCache cache = stylesheetCacheFactory.getStylesheetCache();
        // With no stylesheets the loop still runs once and asks the cache for a transformer of a
        // null source; that pass is the last one and writes straight to the result.
        for (int i = 0; i == 0 || i < sheets.size(); i++) {
            final Transformer transformer = cache.getTransformer(sheets.isEmpty() ? null
                    : new StreamSource(sheets.get(i)));
            for (final Map.Entry<String, Object> parameter : parameters.entrySet()) {
                // Every map entry is set as a parameter on each step's transformer.
                transformer.setParameter(parameter.getKey(), parameter.getValue());
            }
            // True only for the final sheet, or for the single pass when there are none (0 >= -1).
            if (i >= sheets.size() - 1) {
                final Properties out = (Properties) parameters.get("transformer.preferred.out.props");
                if (out != null) {
                    transformer.setOutputProperties(out);
                }
                transformer.transform(in, result);
            } else {
                // Earlier steps write to a DOM tree that becomes the next input, with the same
                // system id so that later sheets resolve relative references alike.
                final DOMResult step = new DOMResult();
                transformer.transform(in, step);
                in = new DOMSource(step.getNode(), in.getSystemId());
            }
        }
    }

    /**
     * The hrefs of the document's xml-stylesheet instructions, resolved against the base.
     */
    private static List<String> stylesheets(final Document document, final String base) {
        final List<String> sheets = new ArrayList<String>();
        for (Node child = document.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof ProcessingInstruction
                    && "xml-stylesheet".equals(((ProcessingInstruction) child).getTarget())) {
                final Matcher href = HREF.matcher(((ProcessingInstruction) child).getData());
                if (href.find()) {
                    // URI.create throws IllegalArgumentException when the base is not a valid URI.
                    sheets.add(base == null ? href.group(1) : URI.create(base).resolve(href.group(1)).toString());
                }
            }
        }
        return sheets;
    }
}
