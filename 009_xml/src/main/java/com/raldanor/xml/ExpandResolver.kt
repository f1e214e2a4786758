package com.raldanor.xml

import mu.KotlinLogging

/**
 * Logger for the expanding resolver code in this file.
 */
private val expandResolverLog = KotlinLogging.logger {}
