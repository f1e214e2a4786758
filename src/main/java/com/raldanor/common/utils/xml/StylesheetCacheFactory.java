package com.raldanor.common.utils.xml;

/**
 * Gives the portal's stylesheet cache.
 */
public interface StylesheetCacheFactory {

    StylesheetCache getStylesheetCache();
}
