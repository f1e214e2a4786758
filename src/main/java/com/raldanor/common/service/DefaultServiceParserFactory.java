package com.raldanor.common.service;

/**
 * The service parser factory that the container composer registers.
 */
public class DefaultServiceParserFactory implements ServiceParserFactory {
}
