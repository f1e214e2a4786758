/*
 * Tests login, licensing, service visibility, session listing and browser detection through HTTP
 * requests to the portal in Jetty. Setup builds a runtime tree from the project and stubs folders,
 * adds the sessions SDF below and starts the server once. get sends an optional cookie and
 * User-Agent, and returns the body together with the session cookie; it keeps the cookie it sent
 * when the answer sets none. Logins go through the demo plug-in's private SDF with _username and
 * _password, and the cookie they return carries the session into later calls.
 */
package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Licensing, sessions, authorization, login and browser detection in the portal's web application:
 * the runtime tree of the sources and of the stand-ins, among them the demo plug-in's login command,
 * and an SDF of the test's own that lists and invalidates the sessions. No license
 * validates, so the services of logged users are refused.
 */
class AccessPortalTest {

    /**
     * Two scriptlet services: list prints each session's id and user name as attributes, and
     * invalidate answers the result of invalidating the session whose id parameter is given.
     */
    private static final String SESSIONS = """
        <ef:agent xmlns:ef="http://www.raldanor.com/2000/RaldaNor" id="sessions">
          <ef:service id="list">
            <ef:action id="list" context="scriptlet" type="java"><![CDATA[
              s = ""; for (d : raldanor.getSessions()) { s += "<session id='" + d.getId() + "' user='" + d.getUsername() + "'/>"; } s;
            ]]></ef:action>
          </ef:service>
          <ef:service id="invalidate">
            <ef:action id="invalidate" context="scriptlet" type="java"><![CDATA[
              "<invalidated>" + raldanor.invalidateSession(id) + "</invalidated>";
            ]]></ef:action>
          </ef:service>
        </ef:agent>
        """;

    private static Server jetty;
    private static String root;
    private static Path efRoot;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        efRoot = WebApplication.runtimeTree(dir, ".", "stubs");
        Files.writeString(Files.createDirectories(efRoot.resolve("plugins/sessions/WEBAPP")).resolve("sessions.xml"),
                SESSIONS);
        jetty = WebApplication.start();
        root = WebApplication.root(jetty) + "/raldanor/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * The body text and the cookie to send with the next request.
     */
    private record Answer(String body, String cookie) {
    }

    private static Answer get(final String query, final String cookie, final String userAgent) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(root + query).openConnection();
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        try (InputStream in = connection.getInputStream()) {
            // Only the name=value part before the first ';' is kept, so it can be sent back as a
            // Cookie header.
            final String setCookie = connection.getHeaderField("Set-Cookie");
            return new Answer(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    setCookie == null ? cookie : setCookie.split(";")[0]);
        }
    }

    private static Answer run(final String service, final String cookie) throws Exception {
        // Runs a service of the demo private SDF; without a logged session, the answer is a login
        // form.
        return get("demo/private.xml?_uri=//private/" + service, cookie, null);
    }

    private static String login(final String user, final String password) throws Exception {
        // Calling hello with credentials both logs the user in and yields the session cookie the
        // server sets.
        return get("demo/private.xml?_uri=//private/hello&_username=" + user + "&_password=" + password, null, null)
                .cookie();
    }

    private static Set<String> sessionsOf(final String user) throws Exception {
        // The user name is placed in the pattern as it is, so it must hold no regex
        // metacharacters.
        final Matcher matcher = Pattern.compile("id=\"([^\"]+)\" user=\"" + user + "\"")
                .matcher(get("sessions/sessions.xml?_uri=//sessions/list", null, null).body());
        final Set<String> ids = new HashSet<String>();
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    @Test
    void theAuthorityLogsInTheUserOfAGoodPasswordOnly() throws Exception {
        // A wrong password answers the login form again, with an error that names the user.
        final Answer bad = get("demo/private.xml?_uri=//private/hello&_username=ann&_password=wrong", null, null);
        assertTrue(bad.body().contains("<ef:login") && bad.body().contains("Invalid credentials for user (ann)"),
                bad.body());
        // With no cookie, the service asks for a password.
        assertTrue(run("hello", null).body().contains("<ef:signature id=\"_password\""));
        final String cookie = login("ann", "ann-pw");
        // The cookie from a good login lets the request past the login form.
        assertFalse(run("hello", cookie).body().contains("<ef:login"));
    }

    @Test
    void aLoginCommandThatWritesMuchToItsErrorStreamStillLogsTheUserIn() throws Exception {
        // Builds a noisy plug-in whose authority is itself. It reuses the demo login.xml and adds
        // an ef.auth script that writes 200000 bytes to standard error before printing accepted.
        final Path noisy = efRoot.resolve("plugins/noisy");
        Files.copy(efRoot.resolve("plugins/demo/conf/login.xml"),
                Files.createDirectories(noisy.resolve("conf")).resolve("login.xml"));
        Files.writeString(Files.createDirectories(noisy.resolve("WEBAPP")).resolve("noisy.xml"),
                "<ef:agent xmlns:ef=\"http://www.raldanor.com/2000/RaldaNor\" id=\"noisy\" authority=\"noisy\">"
                + "<ef:service id=\"hello\"/></ef:agent>");
        final Path command = Files.createDirectories(noisy.resolve("bin")).resolve("ef.auth");
        Files.writeString(command, "#!/bin/bash\nhead -c 200000 /dev/zero | tr '\\0' x >&2\necho accepted\n");
        // The script is run as a command, so it needs the execute bit.
        command.toFile().setExecutable(true);
        // The preemptive 30-second limit turns a hang on the command's large error output into a
        // test failure.
        final String answer = assertTimeoutPreemptively(Duration.ofSeconds(30),
                () -> get("noisy/noisy.xml?_uri=//noisy/hello&_username=ann&_password=x", null, null).body());
        // A license error, and no login form, shows that the login was accepted and only the
        // license stopped the service.
        assertTrue(answer.contains("License Error") && !answer.contains("<ef:login"), answer);
    }

    @Test
    void theLicenseRefusesTheServicesOfLoggedUsers() throws Exception {
        final String cookie = login("bob", "bob-pw");
        // Logged in, but with no license loaded, the service is refused.
        assertTrue(run("hello", cookie).body().contains("No license (EF Base@NI SP Software) has been loaded"));
        // A license file whose signature does not verify changes the refusal into a signature
        // validation error.
        Files.writeString(Files.createDirectories(efRoot.resolve("license")).resolve("license.ef"),
                "<ef-licenses><ef-license-group product=\"RaldaNor PRO\" release=\"2024.1\">"
                + "<ef-license component=\"EF Base\" vendor=\"NI SP Software\" type=\"FULL\" ip=\"any\" units=\"10\""
                + " expiration=\"never\" licensee=\"Test\" signature=\"AAAA\"/></ef-license-group></ef-licenses>");
        final String answer = run("hello", cookie).body();
        assertTrue(answer.contains("License Error") && answer.contains("Signature validation error: bad key"), answer);
    }

    @Test
    void theAclHidesAServiceFromAllButItsUsers() throws Exception {
        // For a user the ACL leaves out, admin is reported as not found; for a user it lists, the
        // service is found and only the license refuses it.
        assertTrue(run("admin", login("bob", "bob-pw")).body().contains("Service not found"));
        assertTrue(run("admin", login("ann", "ann-pw")).body().contains("License Error"));
    }

    @Test
    void theSessionListShowsTheLoggedSessionsUntilOneIsInvalidated() throws Exception {
        // Earlier tests may have left sessions for this user, so only the one new id is taken.
        final Set<String> before = sessionsOf("bob");
        final String cookie = login("bob", "bob-pw");
        final Set<String> added = sessionsOf("bob");
        added.removeAll(before);
        assertEquals(1, added.size());
        final String id = added.iterator().next();
        assertTrue(get("sessions/sessions.xml?_uri=//sessions/invalidate&id=" + id, null, null).body()
                .contains("<invalidated>true</invalidated>"));
        // After invalidation, the session is gone from the list and its cookie leads back to the
        // login form.
        assertFalse(sessionsOf("bob").contains(id));
        assertTrue(run("hello", cookie).body().contains("<ef:login"));
    }

    @Test
    void aServiceGetsTheBrowserOfTheRequest() throws Exception {
        // The demo browser service reports, in lower case, the browser that the User-Agent header
        // names.
        assertTrue(get("demo/demo.xml?_uri=//demo/browser", null,
                "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0").body()
                .contains("<browser>firefox</browser>"));
    }
}
