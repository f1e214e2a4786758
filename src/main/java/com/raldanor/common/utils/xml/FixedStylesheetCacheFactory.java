package com.raldanor.common.utils.xml;

import com.raldanor.source.SourceFactory;

/**
 * The stylesheet cache factory of the Elements edition, whose stylesheets are the ones it ships.
 */
public class FixedStylesheetCacheFactory extends DefaultStylesheetCacheFactory {

    public FixedStylesheetCacheFactory(final SourceFactory sourceFactory) {
        super(sourceFactory);
    }
}
