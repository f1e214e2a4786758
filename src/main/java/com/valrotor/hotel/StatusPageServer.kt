/*
 * Serves one HTML status page over an embedded Netty server. The page shows the given name and
 * version in the title and heading, a fixed OK status line, and an image whose URL is built from
 * the same two values.
 */
package com.valrotor.hotel

import io.ktor.application.call
import io.ktor.application.install
import io.ktor.features.DefaultHeaders
import io.ktor.html.respondHtml
import io.ktor.routing.get
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.html.body
import kotlinx.html.h1
import kotlinx.html.head
import kotlinx.html.img
import kotlinx.html.p
import kotlinx.html.title

fun startStatusPageServer(name: String, version: String, port: Int = 80) {
    val server = embeddedServer(Netty, port = port) {
        install(DefaultHeaders)
        routing {
            get("/") {
                call.respondHtml {
                    head {
                        title {
                            +"$name $version Statusseite"
                        }
                    }
                    body {
                        h1 {
                            +"$name $version Statusseite"
                        }
                        p {
                            +"Status: OKAY (yay!)"
                        }
                        p {
                            +"Hier eine Katze um von der offensichtlich leeren Seite abzulenken:"
                        }
                        p {
                            // Name and version are placed into the URL as given; only the space
                            // between them is written as %20.
                            img(src = "https://cataas.com/cat/says/$name%20$version")
                        }

                    }
                }
            }
        }
    }
    // With wait = false, start returns at once so the caller keeps running, and no reference to
    // the server is returned.
    server.start(wait = false)
}
