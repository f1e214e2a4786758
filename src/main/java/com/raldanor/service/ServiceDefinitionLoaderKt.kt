/*
 * Holds the logger used by ServiceDefinitionLoader's default methods.
 */
@file:JvmName("ServiceDefinitionLoaderKt")

package com.raldanor.service

import mu.KotlinLogging

internal val log = KotlinLogging.logger {}
