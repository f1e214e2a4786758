/*
 * Builds one stylesheet cache when constructed and hands that same instance to every caller.
 */
package com.raldanor.common.utils.xml;

import com.raldanor.common.utils.Utils;
import com.raldanor.source.SourceFactory;
import com.raldanor.util.StringExpander;
import com.raldanor.xml.ExpandResolver;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;

/**
 * Gives one stylesheet cache whose stylesheets include only files inside the portal's roots.
 */
public class DefaultStylesheetCacheFactory implements StylesheetCacheFactory {

    private final StylesheetCache cache;

    public DefaultStylesheetCacheFactory(final SourceFactory sourceFactory) {
        // TransformerFactory.newInstance picks the platform's configured JAXP implementation, and
        // the cast requires one that supports SAX. The resolver gets the two roots from Utils.
        cache = new DefaultStylesheetCache((SAXTransformerFactory) TransformerFactory.newInstance(), sourceFactory,
                new ExpandResolver(Utils.getEfRoot(), Utils.getEfDataRoot(), new StringExpander()));
    }

    @Override
    public StylesheetCache getStylesheetCache() {
        return cache;
    }
}
