/*
 * Loads application.conf through Typesafe Config into a Ktor test environment and checks two
 * answers from the module it starts. One is a greeting built from the name segment of the path,
 * and the other is the fallback text for a path that no route maps.
 */
package com.raldanor.restapi

import com.typesafe.config.ConfigFactory
import io.ktor.config.HoconApplicationConfig
import io.ktor.http.HttpMethod
import io.ktor.server.testing.createTestEnvironment
import io.ktor.server.testing.handleRequest
import io.ktor.server.testing.withApplication
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ApplicationTest {
    @Test
    fun `application conf starts the module that answers hello and unmapped paths`() {
        val environment = createTestEnvironment { config = HoconApplicationConfig(ConfigFactory.load()) }
        withApplication(environment) {
            assertEquals("Hello Ann from kernel!", handleRequest(HttpMethod.Get, "/restapi/hello/Ann").response.content)
            assertEquals("Unmapped get at /restapi/a/b", handleRequest(HttpMethod.Get, "/restapi/a/b").response.content)
        }
    }
}
