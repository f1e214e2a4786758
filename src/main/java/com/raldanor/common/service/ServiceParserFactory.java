package com.raldanor.common.service;

/**
 * The container's key for the factory of service parsers. No caller asks it for a parser yet.
 */
public interface ServiceParserFactory {
}
