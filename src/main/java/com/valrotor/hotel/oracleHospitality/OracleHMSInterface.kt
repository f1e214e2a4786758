/*
 * Runs the Oracle module's TLS endpoint in a loop. It connects an OracleProxy once, builds a Netty
 * server from the PKCS12 keystore in derived.p12, and then checks the certificate every five
 * minutes. When the certificate comes within three hours of expiry, the server stops and the loop
 * builds a new one, which reloads or refetches the keystore. derived.p12 is the state shared by
 * getKeyStore and fetchCertificate. The password constant and the alias "1" are used both when
 * loading the file and when serving with it.
 */
package com.valrotor.hotel.oracleHospitality

import com.valrotor.hotel.xor
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.get
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File
import java.io.FileInputStream
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Calendar
import kotlin.math.min

/**
 * Oracle module:
 *
 * Connects an [OracleProxy] to the Oracle server and serves its module
 * over TLS on the cloud port. The TLS certificate is fetched from the
 * API server and replaced before it expires.
 */
class OracleHMSInterface(private val server: String, private val port: Int, private val cloudPort: Int, private val apiKey: String, private val hotapiServer: String) {
    companion object {
        /**
         * Opens derived.p12 and also serves as the private key password for the TLS connector.
         */
        const val MAGIC_CERTIFICATE_PASSWORD = "CERTIFICATE_PASSWORD_PLACEHOLDER"
    }

    /**
     * Lenient JSON that ignores unknown keys, so the certificate response only needs its p12 field
     * to parse.
     */
    private val client = HttpClient(CIO) {
        install(JsonFeature) {
            serializer = KotlinxSerializer(Json {
                isLenient = true
                ignoreUnknownKeys = true
            })
        }
    }

    fun startCloudInterfaceServer() {
        Logger.log("-".repeat(40))
        Logger.log("Starting Oracle Module")

        val oracleProxy = OracleProxy(server, port, apiKey)
        // Connected once, and the same proxy module is reused by every server instance that the
        // loop below creates.
        oracleProxy.connectToOracle()

        // Each pass starts a server from a keystore that getKeyStore has just checked or fetched,
        // and getKeyStore blocks until one is available.
        GlobalScope.launch {
            while (true) {
                val keyStore = getKeyStore()
                val env = applicationEngineEnvironment {
                    connectors += EngineSSLConnectorBuilder(
                        keyStore,
                        "1",
                        {MAGIC_CERTIFICATE_PASSWORD.toCharArray()},
                        {MAGIC_CERTIFICATE_PASSWORD.toCharArray()},
                    ).apply {
                        this.host = "0.0.0.0"
                        this.port = cloudPort
                    }
                    module(oracleProxy.module)
                }

                val server = embeddedServer(Netty, env)
                server.start(wait = false)

                // Registered for each server instance and removed before that server is stopped,
                // so the JVM exit hook never targets an already stopped server.
                val shutdownHook = Thread {
                    Logger.log("Shutting down gracefully\n")
                    server.stop(1000, 5000)
                }

                Runtime.getRuntime().addShutdownHook(shutdownHook)
                var refresh = false
                while (!refresh) {
                    // Checks every 300000 ms, so with the three-hour buffer a refresh begins
                    // between three hours and roughly two hours fifty-five minutes before expiry.
                    delay(1000 * 60 * 5)
                    if (!isCertificateValid(keyStore)) {
                        refresh = true
                    }
                }
                Logger.log("Cert invalid, shutting down server gracefully")
                Runtime.getRuntime().removeShutdownHook(shutdownHook)
                server.stop(1000, 5000)
            }
        }
    }

    private fun getKeyStore(): KeyStore {
        var keyStore: KeyStore = KeyStore.getInstance("PKCS12")
        var keyStoreLoaded = false
        // A missing or unreadable file falls through to fetching a fresh certificate instead of
        // failing.
        if (File("derived.p12").exists()) {
            try {
                keyStore.load(FileInputStream("derived.p12"), MAGIC_CERTIFICATE_PASSWORD.toCharArray())
                keyStoreLoaded = true
            } catch (e: Exception) {
                Logger.log("Could not load keyStore:", Logger.LEVEL.ERROR)
                Logger.log(e)
            }
        }

        if (keyStoreLoaded && isCertificateValid(keyStore)) {
            return keyStore
        }
        Logger.log("Certificate is about to expire, fetching a new one")
        fetchCertificate()
        // A fresh instance is used so nothing from an earlier failed or stale load carries over.
        keyStore = KeyStore.getInstance("PKCS12")
        keyStore.load(FileInputStream("derived.p12"), MAGIC_CERTIFICATE_PASSWORD.toCharArray())
        val certificate = keyStore.getCertificate("1") as X509Certificate
        val newExpiryDate = certificate.notAfter
        Logger.log("New Certificate valid until $newExpiryDate")
        return keyStore
    }

    private fun fetchCertificate() {
        @Serializable
        data class CertificateServerResponse(val p12: String)

        runBlocking {
            /**
             * Back-off grows by 5000 ms per failure up to 60000 ms, so the waits run 5000, 10000,
             * and so on up to 60000, then stay at 60000.
             */
            var backOff = 0
            val backOffStep = 5000
            val maxBackOff = 60000

            val url = "${hotapiServer}companies/getcertificate?format=json&api_key=$apiKey"
            var certResponse: CertificateServerResponse? = null
            /**
             * Retries without limit, so the caller does not regain control until a response
             * parses.
             */
            while(certResponse == null) {
                try {
                    val res: CertificateServerResponse = client.get(url)
                    certResponse = res
                } catch (e: Exception) {
                    backOff = min(maxBackOff, backOff + backOffStep)
                    Logger.log("Failed to fetch certificate: ${e.message} (waiting for ${backOff}ms)", Logger.LEVEL.WARN)
                    delay(backOff.toLong())
                }
            }

            /**
             * The p12 field is combined with the API key through xor before Base64 decoding, and
             * the bytes overwrite derived.p12.
             */
            val p12 = Base64.getDecoder().decode(certResponse.p12 xor apiKey)
            val file = File("derived.p12")
            file.writeBytes(p12)
            Logger.log("New Certificate fetched")
        }
    }

    private fun isCertificateValid(keyStore: KeyStore): Boolean {
        val validUntil = Calendar.getInstance()
        val certificate = keyStore.getCertificate("1") as X509Certificate
        validUntil.time = certificate.notAfter
        //Give an additional 3h buffer
        validUntil.add(Calendar.HOUR, -3)
        return validUntil.after(Calendar.getInstance())
    }
}
