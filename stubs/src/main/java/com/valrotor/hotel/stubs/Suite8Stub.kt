/*
 * Stand-in for Oracle Suite8, the hotel management system behind the adapter's SUITE8 mode (com.valrotor.hotel);
 * the real system can't be had here. The adapter's OracleProxy hands the cloud's requests on to it over
 * HTTP. It keeps the in-house guests it is started with and the postings it takes, in memory:
 * - GET /guests answers a line "<room>;<name>" per guest;
 * - POST /postings (body "<room>;<amount>;<text>", UTF-8) books a charge to a room that has a guest and answers
 *   its number, or 404;
 * - GET /postings answers the postings, one a line.
 * Start: Suite8StubKt <port> [<room>=<name> ...]
 */
package com.valrotor.hotel.stubs

import io.ktor.application.call
import io.ktor.http.HttpStatusCode
import io.ktor.request.receive
import io.ktor.response.respond
import io.ktor.response.respondText
import io.ktor.routing.get
import io.ktor.routing.post
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty

class Suite8Stub(private val guests: Map<String, String>) {
    val postings = mutableListOf<String>()

    fun start(port: Int) = embeddedServer(Netty, port = port, host = "localhost") {
        routing {
            get("/guests") { call.respondText(guests.map { (room, name) -> "$room;$name" }.joinToString("\n")) }
            get("/postings") { call.respondText(synchronized(postings) { postings.joinToString("\n") }) }
            post("/postings") {
                val posting = call.receive<ByteArray>().decodeToString().trim()
                val room = posting.substringBefore(';')
                if (room !in guests) call.respond(HttpStatusCode.NotFound, "no guest in room $room")
                else call.respondText(synchronized(postings) { postings += posting; postings.size.toString() })
            }
        }
    }.start()
}

fun main(args: Array<String>) {
    Suite8Stub(args.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }).start(args[0].toInt())
}
