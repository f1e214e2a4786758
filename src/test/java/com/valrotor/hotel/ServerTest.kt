/*
 * Runs the hotel adapter Server as a separate JVM in a temporary folder, configured by a
 * hotapi.conf written there. It runs against stub cloud and Suite8 HTTP servers on free local
 * ports. Tests drive the stubs over HTTP through fetch, then poll with waitFor for the adapter's
 * effects: files in the folder and requests the stubs recorded. Each test that starts the process
 * destroys it and stops its stubs in a finally block.
 */
package com.valrotor.hotel

import com.valrotor.hotel.oracleHospitality.OracleHMSInterface
import com.valrotor.hotel.stubs.CloudStub
import com.valrotor.hotel.stubs.Suite8Stub
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

// The adapter runs as its own program (headless, so without its window) in a folder of its own.
class ServerTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `HOTLINE - one instance only, each poll's sales go to the exchange file as lines, the guests go to the cloud, the sales are confirmed`() {
        val cloudPort = freePort()
        val cloud = CloudStub("k1")
        val cloudServer = cloud.start(cloudPort)
        // A sale is queued in the cloud stub before the adapter starts; %3B is a URL-encoded
        // semicolon, so the sale reads 101;Kaffee;3.50.
        fetch("http://localhost:$cloudPort/sales/add?api_key=k1", "sale=101%3BKaffee%3B3.50")
        // The guest line ends in CRLF, hence the trim when it is compared with the cloud's copy.
        File(dir, "inhouse.dat").writeText("101;Ann\r\n")
        // a short api_key and a server without its last slash
        File(dir, "hotapi.conf").writeText("api_key=k1\nhms_type=HOTLINE\nhms_folder=$dir\n" +
            "server=http://localhost:$cloudPort\nserver_port=${freePort()}\n")
        val adapter = adapter("first.txt")
        try {
            // The stub's lists are read under its monitor while its server thread fills them.
            waitFor { synchronized(cloud) { cloud.confirmedSales.isNotEmpty() } }
            assertEquals(listOf("1"), cloud.confirmedSales)
            assertEquals("101;Kaffee;3.50\n", File(dir, "roombook.dat").readText())
            assertEquals("101;Ann", cloud.guests.trim())
            // The temporary file named by Server.TEMP is gone once the exchange file has been
            // written.
            assertFalse(File(dir, Server.TEMP).exists())
            // the next poll, a minute later, while the hotel system hasn't taken the file
            fetch("http://localhost:$cloudPort/sales/add?api_key=k1", "sale=102%3BBier%3B4.20")
            waitFor { synchronized(cloud) { cloud.confirmedSales.size == 2 } }
            // The second sale is appended after the first rather than replacing it.
            assertEquals("101;Kaffee;3.50\n102;Bier;4.20\n", File(dir, "roombook.dat").readText())

            val second = adapter("second.txt")
            assertTrue(second.waitFor(60, TimeUnit.SECONDS))
            // The second instance exits with code 1 within 60 s while the first one still runs.
            assertEquals(1, second.exitValue())
            assertTrue(File(dir, "second.txt").readText().contains("Already running"))
        } finally {
            adapter.destroy()
            cloudServer.stop(0, 0)
        }
    }

    @Test
    fun `an empty hms_type shows its dialog and stops`() {
        File(dir, "hotapi.conf").writeText("api_key=k1\nhms_type=\nserver_port=${freePort()}\n")
        val adapter = adapter("out.txt")
        assertTrue(adapter.waitFor(60, TimeUnit.SECONDS))
        val out = File(dir, "out.txt").readText()
        // headless, the dialog throws
        assertTrue(out.contains("JOptionPane.showMessageDialog"))
        // Start-up stops before the server is started.
        assertFalse(out.contains("STARTING SERVER"))
    }

    @Test
    fun `SUITE8 - the certificate is fetched, a request of the cloud reaches Suite8, the status page answers`() {
        // Four free ports, destructured for the cloud stub, the Suite8 stub, the adapter's HTTPS
        // listener and its status page.
        val (cloudPort, suite8Port, listenPort, statusPort) = List(4) { freePort() }
        val key = "suite8-test-key-0001"
        val cloud = CloudStub(key).start(cloudPort)
        val suite8 = Suite8Stub(mapOf("101" to "Ann"))
        val suite8Server = suite8.start(suite8Port)
        File(dir, "hotapi.conf").writeText("api_key=$key\nhms_type=SUITE8\nserver=http://localhost:$cloudPort/\n" +
            "server_port=${freePort()}\nsuite8_address=localhost\nsuite8_port=$suite8Port\n" +
            "cloud_listen_port=$listenPort\nprovide_status_page=true\nstatus_page_port=$statusPort\n")
        val adapter = adapter("out.txt")
        try {
            // The HTTPS post is retried until the adapter accepts it, and the client trusts the
            // certificate stored in derived.p12.
            val answer = waitFor { fetch("https://localhost:$listenPort/postings?api_key=$key", "101;3.50;Kaffee", trustCertificate()) }
            assertEquals("1", answer)
            // Suite8 received the posting unchanged.
            assertEquals(listOf("101;3.50;Kaffee"), suite8.postings)
            // The status page is served over plain HTTP and shows version 0.0.0.
            assertTrue(fetch("http://localhost:$statusPort/").contains("HOTAPI Adapter 0.0.0 Statusseite"))
        } finally {
            adapter.destroy()
            cloud.stop(0, 0)
            suite8Server.stop(0, 0)
        }
    }

    @Test
    fun `a malformed or unknown command line stays data`() {
        // checkForCommands returns false for both lines, so they are treated as data.
        assertFalse(Server.checkForCommands("#{X}"))
        assertFalse(Server.checkForCommands("#{ABCD:1}"))
    }

    /**
     * Uses the same java binary and class path as the test, runs headless in dir, and merges
     * standard error into the given output file.
     */
    private fun adapter(output: String): Process =
        ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"), Server::class.java.name)
            .directory(dir).redirectErrorStream(true).redirectOutput(File(dir, output)).start()

    // Trusts the certificate that the adapter fetched from the cloud.
    private fun trustCertificate(): SSLContext {
        val keyStore = KeyStore.getInstance("PKCS12")
        // The keystore is opened with the adapter's own password constant.
        File(dir, "derived.p12").inputStream().use { keyStore.load(it, OracleHMSInterface.MAGIC_CERTIFICATE_PASSWORD.toCharArray()) }
        val trust = TrustManagerFactory.getInstance("PKIX").apply { init(keyStore) }
        // No key managers are set, so the context only adds trust in the keystore's certificates.
        return SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
    }

    private fun fetch(url: String, body: String? = null, ssl: SSLContext? = null): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The SSL context is applied only to HTTPS connections.
        if (connection is HttpsURLConnection && ssl != null) connection.sslSocketFactory = ssl.socketFactory
        if (body != null) {
            // Writing a body makes HttpURLConnection send a POST.
            connection.doOutput = true
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // Reading the response throws on an error status, which waitFor treats as not ready yet.
        return connection.inputStream.use { it.readBytes().decodeToString() }
    }

    private fun <T> waitFor(check: () -> T): T {
        // At most 180 tries 500 ms apart, about 90 s in all.
        repeat(180) {
            // A result counts when no exception was thrown and it is neither null nor false;
            // anything else waits and retries.
            runCatching(check).getOrNull()?.takeIf { it != false }?.let { return it }
            Thread.sleep(500)
        }
        // One last try runs outside runCatching, so its exception or its false value reaches the
        // caller.
        return check()
    }

    /**
     * Port 0 lets the system pick a free port, and the socket is closed before the port number is
     * returned.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
}
