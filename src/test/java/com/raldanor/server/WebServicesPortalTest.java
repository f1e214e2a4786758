/*
 * Exercises the SOAP web service at services/RaldaNor and the upload and download endpoints of the
 * portal in Jetty. Setup builds a runtime tree from the project and stubs folders, writes two SDFs
 * into a wstest plug-in and starts the server once. request is the single HTTP helper: it sends an
 * optional cookie and body, and returns the status, the body and the session cookie. soap wraps an
 * operation and its parameters in an RPC-encoded envelope, and upload posts an action to the
 * upload endpoint. Spoolers are then checked directly through the SpoolerRepository located in the
 * same JVM.
 */
package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web services (SOAP envelopes posted to /services/RaldaNor), uploads and downloads in the
 * portal's web application, with the runtime tree of the sources, the demo plug-in's stand-in login
 * command and an SDF of the test's own. No license validates, so the services of logged users are
 * refused.
 */
class WebServicesPortalTest {

    /**
     * wstest uses the demo authority, so its logins go through the demo login. form embeds hello
     * with a fixed name, and secret is hidden so that discovery can be tested.
     */
    private static final String SDF = """
        <ef:agent xmlns:ef="http://www.raldanor.com/2000/RaldaNor" id="wstest" authority="demo">
          <ef:service id="hello">
            <ef:option id="name" label="Name" type="text"/>
            <ef:action id="greet" context="scriptlet" type="java"><![CDATA["<hi>" + name + "</hi>";]]></ef:action>
          </ef:service>
          <ef:service id="form">
            <ef:option id="greeting">
              <ef:embed uri="//wstest/hello"><ef:with-option id="name">Ann</ef:with-option></ef:embed>
            </ef:option>
          </ef:service>
          <ef:service id="secret" hidden="true"/>
        </ef:agent>
        """;

    /**
     * Answers the EF_DOWNLOAD_URL variable, from which the download test builds its file address.
     */
    private static final String FILES = """
        <ef:agent xmlns:ef="http://www.raldanor.com/2000/RaldaNor" id="files">
          <ef:service id="url">
            <ef:action id="url" context="scriptlet" type="java"><![CDATA["<url>" + EF_DOWNLOAD_URL + "</url>";]]></ef:action>
          </ef:service>
        </ef:agent>
        """;

    private static Server jetty;
    private static String root;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        final Path efRoot = WebApplication.runtimeTree(dir, ".", "stubs");
        final Path sdfs = Files.createDirectories(efRoot.resolve("plugins/wstest/WEBAPP"));
        Files.writeString(sdfs.resolve("wstest.xml"), SDF);
        Files.writeString(sdfs.resolve("files.xml"), FILES);
        jetty = WebApplication.start();
        root = WebApplication.root(jetty) + "/raldanor/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static String[] request(final String method, final String path, final String cookie, final byte[] body)
            throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
        connection.setRequestMethod(method);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (body != null) {
            connection.setDoOutput(true);
            // SOAP posts go as text/xml and other bodies as plain text; the empty SOAPAction
            // header is sent either way.
            connection.setRequestProperty("Content-Type", path.startsWith("services") ? "text/xml" : "text/plain");
            connection.setRequestProperty("SOAPAction", "\"\"");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        final int status = connection.getResponseCode();
        // For a status of 400 or more, the body comes from the error stream, which may be null and
        // then gives an empty body.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            final String setCookie = connection.getHeaderField("Set-Cookie");
            // Index 0 holds the status as text, index 1 the body, and index 2 the session cookie's
            // name=value, or null when none is set.
            return new String[] {Integer.toString(status),
                in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8),
                setCookie == null ? null : setCookie.split(";")[0]};
        }
    }

    private static String soap(final String operation, final String parameters) throws Exception {
        return request("POST", "services/RaldaNor", null, ("<s:Envelope"
                + " xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ws=\"urn:raldanor\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:enc=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><ws:" + operation
                + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" + parameters + "</ws:" + operation
                + "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8))[1];
    }

    private static String authenticate(final String sdf, final String sid, final String password) {
        // Builds the authenticate parameters: a nil serviceURI, the session id and a two-element
        // SOAP-encoded Credentials array with the user name and the given password.
        return sdf + "<serviceURI xsi:nil=\"true\"/><sessionID>" + sid + "</sessionID>"
                + "<credentials enc:arrayType=\"ws:Credentials[2]\" xsi:type=\"enc:Array\">"
                + "<c xsi:type=\"ws:Credentials\"><name>_username</name><value>bob</value></c>"
                + "<c xsi:type=\"ws:Credentials\"><name>_password</name><value>" + password + "</value></c></credentials>";
    }

    private static String strings(final String name, final String value) {
        // A one-element SOAP-encoded string array; run takes a names array and a values array in
        // this form.
        return "<" + name + " enc:arrayType=\"xsd:string[1]\" xsi:type=\"enc:Array\"><i>" + value + "</i></" + name + ">";
    }

    private static String upload(final String action, final String parameters, final byte[] body) throws Exception {
        // Every upload call sends a body, an empty one when none is given, so request always
        // writes the content headers.
        return request("POST", "upload?action=" + action + "&" + parameters, null, body == null ? new byte[0] : body)[1];
    }

    private static Spooler spooler(final String uri) {
        // Each lookup starts from a cleared context, so nothing left from an earlier call on the
        // test thread is carried in.
        ContextUtils.clear();
        return Utils.locate(SpoolerRepository.class).getSpooler(uri);
    }

    private static String attribute(final String xml, final String name) {
        // The leading space keeps a name from matching the tail of a longer attribute name, and a
        // missing attribute fails the test.
        final Matcher matcher = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(matcher.find(), xml);
        return matcher.group(1);
    }

    @Test
    void aSoapClientAuthenticatesRunsDiscoversAndLogsOutInItsPortalSession() throws Exception {
        // The client has its session from the cookie of a first request.
        final String sid = request("GET", "demo/demo.xml?_uri=//demo/hello&name=x", null, null)[2]
                .substring("JSESSIONID=".length());
        // The session id comes from the JSESSIONID cookie of a plain first request, so the SOAP
        // calls share that portal session.
        final String sdf = "<sdfURL>/wstest/wstest.xml</sdfURL>";
        // A wrong password is refused with InvalidCredentials, and the right one then
        // authenticates the same session.
        assertTrue(soap("authenticate", authenticate(sdf, sid, "wrong")).contains("InvalidCredentials"));
        assertTrue(soap("authenticate", authenticate(sdf, sid, "bob-pw")).contains("authenticateResponse"));
        final String run = soap("run", sdf + "<sessionID>" + sid + "</sessionID><serviceURI>//wstest/hello</serviceURI>"
                + strings("names", "name") + strings("values", "Bob"));
        // The logged-in run reaches the service, but the license refuses it.
        assertTrue(run.contains("RaldaNorInternalException") && run.contains("No license"), run);
        final String fake = soap("run", sdf + "<sessionID>" + sid + "</sessionID><serviceURI xsi:nil=\"true\"/>");
        // With a nil serviceURI, the answer reports a not-defined service under a URI built in its
        // place.
        assertTrue(fake.contains("The service (//wstest///a/a) is not defined"), fake);
        final String discovery = soap("discoverServices", "<sessionID>" + sid + "</sessionID>" + sdf
                + "<keepHiddenServices>false</keepHiddenServices>");
        assertTrue(discovery.contains("discovery") && discovery.contains("id=\"hello\""), discovery);
        // Hidden services stay out of the discovery when keepHiddenServices is false.
        assertFalse(discovery.contains("id=\"secret\""), discovery);
        // Even with hidden services kept, admin is not listed for this user, just as the ACL hides
        // it in the HTML portal.
        assertFalse(soap("discoverServices", "<sessionID>" + sid + "</sessionID><sdfURL>/demo/private.xml</sdfURL>"
                + "<keepHiddenServices>true</keepHiddenServices>").contains("id=\"admin\""));
        final String expanded = soap("expandEmbeds", "<sessionID>" + sid + "</sessionID>" + sdf
                + "<serviceID>form</serviceID>");
        // The embed is expanded, so no embed element remains, and running the embedded hello meets
        // the license refusal.
        assertTrue(!expanded.contains("embed uri") && expanded.contains("No license"), expanded);
        // The download URL ends with the portal's /raldanor/download path.
        assertTrue(soap("getDownloadURL", sdf + "<sessionID>" + sid + "</sessionID>").contains("/raldanor/download<"));
        // An unknown session id is refused with InvalidSession.
        assertTrue(soap("getPath", sdf + "<sessionID>wrong</sessionID>").contains("InvalidSession"));
        assertTrue(soap("logout", "<sessionID>" + sid + "</sessionID>").contains("No license"));
        // The same id is invalid after logout, even though the logout answer carried the license
        // message.
        assertTrue(soap("getPath", sdf + "<sessionID>" + sid + "</sessionID>").contains("InvalidSession"));
    }

    @Test
    void aFileUploadedForAWindowIsInItsNewHiddenSpoolerAndDownloadsAgain() throws Exception {
        final byte[] data = "uploaded data".getBytes(StandardCharsets.UTF_8);
        // Opening for a window id creates an upload session and returns its sid and the URI of the
        // spooler that receives the files.
        final String session = upload("open", "wid=w1&client=html", null);
        final String sid = attribute(session, "sid");
        final String spoolerUri = attribute(session, "spooler");
        // The SHA-256 of the data is declared before sending; the wrong-hash test shows that a
        // mismatch keeps no file.
        final String tid = attribute(upload("begin", "sid=" + sid + "&name=a.txt&hash=" + DigestUtils.sha256Hex(data),
                null), "tid");
        // The reported size is the 13 bytes of "uploaded data".
        assertEquals("13", attribute(upload("send", "sid=" + sid + "&tid=" + tid, data), "size"));
        final Spooler spooler = spooler(spoolerUri);
        // The spooler created for this upload is hidden.
        assertTrue(spooler.isHidden());
        assertArrayEquals(data, Files.readAllBytes(new File(spooler.getWorkingDirectory(), "a.txt").toPath()));
        // Opening again for the same window id gives back the same spooler.
        assertEquals(spoolerUri, attribute(upload("open", "wid=w1", null), "spooler"));
        final Matcher url = Pattern.compile("<url>/raldanor/([^<]+)</url>")
                .matcher(request("GET", "wstest/files.xml?_uri=//files/url", null, null)[1]);
        assertTrue(url.find());
        // The download address names the spooler in _spooler and the file in _file, which the next
        // two requests fill in.
        final String file = url.group(1) + "/a.txt?_spooler=" + spoolerUri + "&_file=";
        assertEquals("uploaded data", request("GET", file + "a.txt", null, null)[1]);
        // A _file that climbs out of the spooler's folder gets 404.
        assertEquals("404", request("GET", file + "../a.txt", null, null)[0]);
    }

    @Test
    void aSpoolerReusedByAnUploadStaysAsItWasAndAWrongHashKeepsNoFile() throws Exception {
        final String first = upload("open", "wid=w2", null);
        upload("close", "sid=" + attribute(first, "sid"), null);
        final String reused = attribute(first, "spooler");
        // After its session is closed, this spooler is not hidden.
        assertFalse(spooler(reused).isHidden());
        // EF_REUSE_SPOOLER gives the new session the existing spooler, and its hidden flag stays
        // as it was.
        final String session = upload("open", "wid=w3&EF_REUSE_SPOOLER=" + reused, null);
        assertEquals(reused, attribute(session, "spooler"));
        assertFalse(spooler(reused).isHidden());
        final String sid = attribute(session, "sid");
        // A hash of 00 cannot match the one-byte body sent next.
        final String tid = attribute(upload("begin", "sid=" + sid + "&name=b.txt&hash=00", null), "tid");
        assertTrue(upload("send", "sid=" + sid + "&tid=" + tid, new byte[] {1}).contains("ef:error"));
        // The failed send keeps no b.txt in the spooler's working directory.
        assertFalse(new File(spooler(reused).getWorkingDirectory(), "b.txt").exists());
    }
}
