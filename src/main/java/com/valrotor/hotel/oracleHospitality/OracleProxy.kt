/*
 * An HTTP pass-through: connectToOracle builds the shared CIO client and probes the upstream root
 * once, and module installs a catch-all route that forwards each authorized request through that
 * client. connectToOracle has to run before the route serves a request, because the handler reads
 * client.
 */
package com.valrotor.hotel.oracleHospitality

import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.readBytes
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.contentType
import io.ktor.request.contentType
import io.ktor.request.httpMethod
import io.ktor.request.path
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.response.respondBytes
import io.ktor.routing.route
import io.ktor.routing.routing
import kotlinx.coroutines.runBlocking

/**
 * Links the cloud with Suite8 at [server]:[port]: a request of the cloud that carries the adapter's
 * [apiKey] is handed on to Suite8 over HTTP (method, path, the other query parameters and the body),
 * and Suite8's answer goes back to the cloud.
 */
class OracleProxy(private val server: String, private val port: Int, private val apiKey: String) {
    /**
     * Reading this before connectToOracle has run throws UninitializedPropertyAccessException.
     */
    private lateinit var client: HttpClient

    fun connectToOracle() {
        // With expectSuccess off, upstream error statuses come back as responses, and the handler
        // passes their status on unchanged.
        client = HttpClient(CIO) { expectSuccess = false }
        runBlocking {
            try {
                // The probe only logs its result; an unreachable host does not stop startup.
                client.get<HttpResponse>("http://$server:$port/")
                Logger.log("Connected to Suite8 at $server:$port")
            } catch (e: Exception) {
                Logger.log("Suite8 at $server:$port not reachable: ${e.message}", Logger.LEVEL.WARN)
            }
        }
    }

    val module: Application.() -> Unit = {
        routing {
            // The tailcard "{path...}" matches every path, the root included, so each request
            // reaches this handler.
            route("{path...}") {
                handle {
                    // A missing key reads as null and never equals apiKey, so the request gets 403
                    // without being forwarded.
                    if (call.request.queryParameters["api_key"] != apiKey) {
                        call.respond(HttpStatusCode.Forbidden)
                        return@handle
                    }
                    val bytes = call.receive<ByteArray>()
                    val response = client.request<HttpResponse>("http://$server:$port${call.request.path()}") {
                        method = call.request.httpMethod
                        // Only api_key is dropped and repeated values are kept, e.g.
                        // "?api_key=K&a=1&a=2" is forwarded as "?a=1&a=2".
                        call.request.queryParameters.forEach { name, values ->
                            if (name != "api_key") values.forEach { parameter(name, it) }
                        }
                        // An empty body sets no content, so GET-style requests go out with no
                        // body.
                        if (bytes.isNotEmpty()) body = ByteArrayContent(bytes, call.request.contentType())
                    }
                    // Status, content type and body bytes are copied from the upstream answer.
                    call.respondBytes(response.readBytes(), response.contentType(), response.status)
                }
            }
        }
    }
}
