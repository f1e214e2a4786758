/*
 * Registers two GET routes under /restapi: one greets the name taken from the path, and the other
 * answers any other GET there by echoing the unmatched path.
 */
package com.raldanor.restapi

import io.ktor.application.Application
import io.ktor.application.call
import io.ktor.application.log
import io.ktor.request.path
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.routing

fun Application.module() {
    routing {
        get("/restapi/hello/{name}") {
            log.warn("Called hello api")
            try {
                call.respondText("Hello ${call.parameters["name"]} from kernel!")
            } catch (e: Exception) {
                call.respondText(e.stackTraceToString())
            }
        }
        get("/restapi/{...}") {
            // The {...} tailcard matches any number of trailing segments, so /restapi/a/b ends up
            // here too.
            call.respondText("Unmapped get at ${call.request.path()}")
        }
    }
}
