/*
 * Stand-in for the cloud point-of-sale service that the hotel adapter (com.valrotor.hotel) talks to; the real
 * service can't be had here. It serves one hotel, the one of the API key it is started with, from memory:
 * - POST /sales/add (form: sale) takes a sale from the tills and answers its id;
 * - GET /sales/getroombook hands the new sales to the adapter, each after a line #{RQID:<id>};
 * - GET /sales/confirmsales (requests[]=<id>...) marks them confirmed and answers "done";
 * - POST /reservations/pushguests (form: data) takes the hotel's in-house guests;
 * - GET /server/ping (currentVersion) answers the stable version and whether the adapter's is older;
 * - GET /companies/getcertificate answers {"p12"}: a fresh PKCS12 (alias "1", valid one day), base64,
 *   XORed with the API key.
 * Every call carries api_key; format=json makes the answer JSON. Start: CloudStubKt <port> <api key> [stable version, 1.0.0]
 */
package com.valrotor.hotel.stubs

import com.valrotor.hotel.oracleHospitality.OracleHMSInterface
import com.valrotor.hotel.xor
import io.ktor.application.call
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.Parameters
import io.ktor.http.parseQueryString
import io.ktor.http.plus
import io.ktor.request.receiveText
import io.ktor.response.respond
import io.ktor.response.respondText
import io.ktor.routing.Route
import io.ktor.routing.route
import io.ktor.routing.routing
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.serialization.json.JsonPrimitive
import java.io.File

class CloudStub(private val apiKey: String, private val stableVersion: String = "1.0.0") {
    private val newSales = LinkedHashMap<String, String>()
    private val sentSales = LinkedHashMap<String, String>()
    val confirmedSales = mutableListOf<String>()
    var guests = ""
    private var lastId = 0

    fun start(port: Int) = embeddedServer(Netty, port = port, host = "localhost") {
        routing {
            hotel(HttpMethod.Post, "/sales/add") { (++lastId).toString().also { id -> newSales[id] = it["sale"].orEmpty() } }
            hotel(HttpMethod.Get, "/sales/getroombook") {
                newSales.map { (id, sale) -> "#{RQID:$id}\n$sale\n" }.joinToString("").also {
                    sentSales += newSales
                    newSales.clear()
                }
            }
            hotel(HttpMethod.Get, "/sales/confirmsales") { parameters ->
                parameters.getAll("requests[]").orEmpty().forEach { id -> sentSales.remove(id)?.let { confirmedSales += id } }
                println("Confirmed sales: $confirmedSales")
                "done"
            }
            hotel(HttpMethod.Post, "/reservations/pushguests") {
                guests = it["data"].orEmpty()
                println("In-house guests:\n$guests")
                """{"status":"ok"}"""
            }
            hotel(HttpMethod.Get, "/server/ping") {
                val older = version(it["currentVersion"].orEmpty()).zip(version(stableVersion))
                    .map { (current, stable) -> current.compareTo(stable) }.firstOrNull { it != 0 } ?: 0
                """{"Status":{"stableVersion":"$stableVersion","outdated":${older < 0}}}"""
            }
            hotel(HttpMethod.Get, "/companies/getcertificate") {
                """{"p12":${JsonPrimitive(java.util.Base64.getEncoder().encodeToString(newCertificate()) xor apiKey)}}"""
            }
        }
    }.start()

    // Answers a call that carries the hotel's api_key, in the query or in a form body; as JSON with format=json.
    private fun Route.hotel(method: HttpMethod, path: String, answer: (Parameters) -> String) = route(path, method) {
        handle {
            val parameters = call.request.queryParameters + parseQueryString(call.receiveText())
            if (parameters["api_key"] != apiKey) call.respond(HttpStatusCode.Forbidden, "unknown api_key")
            else call.respondText(synchronized(this@CloudStub) { answer(parameters) },
                if (parameters["format"] == "json") ContentType.Application.Json else ContentType.Text.Plain)
        }
    }

    private fun version(text: String) = text.split('.').map { it.toIntOrNull() ?: 0 }

    // A new key pair with a self-signed certificate for this machine, made by the JDK's keytool.
    private fun newCertificate(): ByteArray {
        val file = File.createTempFile("cloud-stub", ".p12").apply { delete() }
        val password = OracleHMSInterface.MAGIC_CERTIFICATE_PASSWORD
        ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", password, "-alias", "1", "-keyalg", "RSA", "-validity", "1",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor()
        return file.readBytes().also { file.delete() }
    }
}

fun main(args: Array<String>) {
    CloudStub(args[1], args.getOrElse(2) { "1.0.0" }).start(args[0].toInt())
}
