/*
 * Tests remote-desktop sessions end to end through HTTP against a web application started on a
 * temporary runtime tree. A helper agent is written under plugins/test before start; every plug-in
 * call goes interactive to call to get, and answers are read back through spooler, metadata and
 * status. Sessions run as real local processes, so stop kills all descendant processes once the
 * server is down. waitFor polls conditions because session statuses change in the background. The
 * last test drives JobMap and DelegateSessionMap directly through dynamic proxies, without the
 * server.
 */
package com.ef.interactive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.EfUtils;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.common.utils.log.Log;
import com.raldanor.server.WebApplication;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Remote-desktop sessions in the portal's web application, with the runtime trees of the kernel,
 * the job cache, the interactive plug-in and the stand-in job manager "local". The plug-in is
 * called through execute, with no user (a user's run needs a license), by the test's service
 * "call"; "metadata" shows a spooler's metadata. The stand-in delegate is "delegate".
 */
class InteractivePortalTest {

    /**
     * The "call" scriptlet splits params on newlines and each line at its first "=", drops lines
     * with no "=", and runs the named service with those arguments; "metadata" prints every
     * metadata entry as a key=value line. The doubled backslash keeps a literal \n escape for the
     * scriptlet to read.
     */
    private static final String TEST = """
        <ef:agent xmlns:ef="http://www.raldanor.com/2000/RaldaNor" id="test">
          <ef:service id="call">
            <ef:action id="call" context="scriptlet" type="java"><![CDATA[
              args = new HashMap();
              for (line : params.split("\\n")) { kv = line.split("=", 2); if (kv.length == 2) args.put(kv[0], kv[1]); }
              raldanor.execute("${EF_ROOT}/plugins/" + sdf, uri, args);
            ]]></ef:action>
          </ef:service>
          <ef:service id="metadata">
            <ef:action id="metadata" context="scriptlet" type="java" output-type="text/plain"><![CDATA[
              s = ""; for (e : raldanor.getSpooler(spooler).getAllMetadata().entrySet()) { s += e.getKey() + "=" + e.getValue() + "\\n"; } s;
            ]]></ef:action>
          </ef:service>
        </ef:agent>
        """;

    private static final String INTERACTIVE = "interactive/WEBAPP/lib/xml/com.raldanor.interactive.xml";
    private static final String DESKTOP = "//interactive.desktops/linux.desktop";

    private static Server jetty;
    private static String root;
    private static Path efRoot;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        efRoot = WebApplication.runtimeTree(dir, ".", "stubs");
        // The agent file goes into plugins/test/WEBAPP before the server starts, so its services
        // answer under test/test.xml.
        Files.writeString(Files.createDirectories(efRoot.resolve("plugins/test/WEBAPP")).resolve("test.xml"), TEST);
        jetty = WebApplication.start();
        root = WebApplication.root(jetty) + "/raldanor/";
    }

    /**
     * The jobs still running (local processes) end before the temporary folders go.
     */
    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        // The descendants are collected into a list first; each one is destroyed and then awaited
        // before the next.
        for (final ProcessHandle job : ProcessHandle.current().descendants().collect(Collectors.toList())) {
            job.destroy();
            job.onExit().join();
        }
    }

    private static String get(final String query) throws Exception {
        // openStream throws on an error response, so a failing service fails the test.
        try (InputStream in = new URL(root + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Runs the service of the SDF (under plugins/) through execute, with the parameters "name=value".
     */
    private static String call(final String sdf, final String uri, final String... params) throws Exception {
        // Parameters are joined with newlines to match the split in the "call" scriptlet, and each
        // value is URL-encoded so "=" and newlines survive the query string; for example,
        // "name=desk" and "os=linux" travel as one params value of "name=desk\nos=linux".
        return get("test/test.xml?_uri=//test/call&sdf=" + encode(sdf) + "&uri=" + encode(uri)
                + "&params=" + encode(String.join("\n", params)));
    }

    private static String interactive(final String service, final String... params) throws Exception {
        return call(INTERACTIVE, "//com.raldanor.interactive/" + service, params);
    }

    private static String spooler(final String answer) {
        // Takes the first uri attribute whose value starts with "spooler:"; if none is found, the
        // assertion fails with the whole answer as its message.
        final Matcher matcher = Pattern.compile("uri=\"(spooler:[^\"]+)\"").matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher.group(1);
    }

    private static Map<String, String> metadata(final String spooler) throws Exception {
        final Map<String, String> metadata = new HashMap<String, String>();
        // Each line splits at its first "=", so values may themselves contain "="; a line without
        // "=" maps to null, and an empty answer yields a single "" key mapped to null.
        for (final String line : get("test/test.xml?_uri=//test/metadata&spooler=" + spooler).split("\n")) {
            final String[] entry = line.split("=", 2);
            metadata.put(entry[0], entry.length > 1 ? entry[1] : null);
        }
        return metadata;
    }

    private static String status(final String spooler) throws Exception {
        return metadata(spooler).get("INTERACTIVE_SESSION_STATUS");
    }

    private static void waitFor(final Callable<Boolean> condition) throws Exception {
        // Tries up to 60 times, 500 ms apart, about thirty seconds in all, then checks once more
        // so that a timeout fails the test.
        for (int i = 0; i < 60 && !condition.call(); i++) {
            Thread.sleep(500);
        }
        assertTrue(condition.call());
    }

    private static String runningSession(final String... params) throws Exception {
        final String session = spooler(call("interactive/WEBAPP/desktops.xml", DESKTOP, params));
        // On each poll, update.all.sessions runs first to refresh session statuses, and only then
        // is the status read; the null check exists only to make that refresh part of the
        // condition.
        waitFor(() -> interactive("update.all.sessions") != null && "Running".equals(status(session)));
        return session;
    }

    private static Path jobFile(final String session, final String extension) throws Exception {
        // Reads the file that the local job manager keeps for the session's job under the data
        // root, named by the job id plus the given extension, such as ".job" or ".exit".
        return Path.of(System.getProperty("EF_DATA_ROOT"), "plugins/local/jobs",
                metadata(session).get("INTERACTIVE_SESSION_JOBID") + extension);
    }

    @Test
    void aDesktopSubmitHasItsJobAndARefreshShowsItRunning() throws Exception {
        final String session = spooler(call("interactive/WEBAPP/desktops.xml", DESKTOP, "name=desk"));
        final Map<String, String> submitted = metadata(session);
        // Right after the submit, the metadata still says Pending even though the grid already
        // reports the job as running; only a session update carries the new status over.
        assertEquals("Pending", submitted.get("INTERACTIVE_SESSION_STATUS"));
        assertEquals("local", submitted.get("INTERACTIVE_SESSION_JOBMANAGER"));
        assertTrue(get("grid/lib/xml/com.raldanor.grid.xml?_uri=//com.raldanor.grid/job.info.data&grid=local&jobid="
                + submitted.get("INTERACTIVE_SESSION_JOBID")).contains("<grid:status ef=\"Running\">RUN</grid:status>"));
        waitFor(() -> interactive("update.all.sessions") != null && "Running".equals(status(session)));
    }

    @Test
    void aSubmitIsRefusedWhenDirectOrWithBothADelegateAndAJobManager() throws Exception {
        // A direct HTTP request to submit is answered with a Forbidden page.
        assertTrue(get("interactive/lib/xml/com.raldanor.interactive.xml?_uri=//com.raldanor.interactive/submit")
                .contains("<ef:title>Forbidden</ef:title>"));
        // A parameter does not pass for the mark that only the kernel's own calls carry.
        assertTrue(get("interactive/lib/xml/com.raldanor.interactive.xml?_uri=//com.raldanor.interactive/submit"
                + "&EF_CALLSERVICE_REQUEST=true").contains("<ef:title>Forbidden</ef:title>"));
        // Through execute, naming both a delegate and a job manager is rejected with that message,
        // while an unknown delegate makes the session fail to start.
        assertTrue(interactive("submit", "os=linux", "delegate=delegate", "jobmanager=local")
                .contains("Can not have both jobmanager and delegate parameter specified."));
        assertTrue(interactive("submit", "os=linux", "delegate=nothing").contains("Session failed to start."));
    }

    @Test
    void theConnectFileIsGeneratedFromTheTemplateAndTheSessionsOwnIsFetched() throws Exception {
        final String session = runningSession();
        final String generated = interactive("connect.session", "sessionUri=" + session);
        // connect.session fills the connect template, so the owner's password from the metadata
        // must appear in it as the authToken.
        assertTrue(generated.contains("authToken=" + metadata(session).get("INTERACTIVE_SESSION_DCV2_OWNER_PASSWORD")),
                generated);
        final String fetched = interactive("get.connect.file", "sessionUri=" + session);
        // get.connect.file returns the session's own file, which opens with the connect section
        // and carries the job id as its sessionid.
        assertTrue(fetched.startsWith("[connect]\nhost=") && fetched.contains("sessionid="
                + metadata(session).get("INTERACTIVE_SESSION_JOBID")), fetched);
    }

    @Test
    void guestsGetCredentialsThatAnUpdateRenews() throws Exception {
        final String session = runningSession();
        // Guests are stored in the order given: the full-access user gets the built-in permission
        // as GUEST_1, and the view-only user gets display and audio-out as GUEST_2.
        interactive("set.session.guests", "sessionUri=" + session, "fullAccessUsers=dora", "viewOnlyAccessUsers=ed");
        final Map<String, String> shared = metadata(session);
        assertTrue(shared.get("INTERACTIVE_SESSION_DCV2_GUEST_1").startsWith("dora;ALLOW:builtin;"), shared.toString());
        assertTrue(shared.get("INTERACTIVE_SESSION_DCV2_GUEST_2").startsWith("ed;ALLOW:display,ALLOW:audio-out;"));
        // Renewing credentials must replace both the owner's password and the guest entries.
        assertTrue(interactive("update.session.credentials", "sessionUri=" + session).contains("has been executed"));
        final Map<String, String> renewed = metadata(session);
        assertNotEquals(shared.get("INTERACTIVE_SESSION_DCV2_OWNER_PASSWORD"),
                renewed.get("INTERACTIVE_SESSION_DCV2_OWNER_PASSWORD"));
        assertNotEquals(shared.get("INTERACTIVE_SESSION_DCV2_GUEST_1"), renewed.get("INTERACTIVE_SESSION_DCV2_GUEST_1"));
    }

    @Test
    void itsFilesAndLogAreListed() throws Exception {
        final String session = runningSession();
        assertTrue(interactive("list.session.data", "sessionUri=" + session)
                .contains("/interactive-data/session.log?_spooler=" + session + "&amp;_efdm=local&amp;_file=interactive-data/session.log"));
        assertTrue(interactive("log.data", "sessionUri=" + session).contains("Remote-desktop server (dcv2, auth external) ready"));
    }

    @Test
    void aCloseThatFailsIsRetriedByItsTriggerAndARestoreUndoesIt() throws Exception {
        final String session = runningSession();
        final Path jobManager = efRoot.resolve("plugins/local/interactive/services/interactive.local.linux.xml");
        // Moving the local Linux job-manager service file aside makes every close of the session
        // fail until the file is moved back.
        final Path away = Files.move(jobManager, jobManager.resolveSibling("away.xml"));
        assertTrue(interactive("close.sessions", "sessionUris=" + session).contains("closing requested"));
        // The wait gives the failed close time to happen; the session then stays in Closing.
        Thread.sleep(500);
        assertEquals("Closing", status(session));
        // restore.sessions takes the session out of Closing and back to Running.
        interactive("restore.sessions", "sessionUris=" + session);
        assertEquals("Running", status(session));
        interactive("close.sessions", "sessionUris=" + session);
        Thread.sleep(1000);
        assertEquals("Closing", status(session));
        // While the service file is away, the job has not ended, so no .exit file exists yet.
        assertFalse(Files.exists(jobFile(session, ".exit")));
        Files.move(away, jobManager);
        // Once the file is back, the close trigger's retry ends the job and the session reaches
        // Closed.
        waitFor(() -> "Closed".equals(status(session)));
        assertEquals("143", Files.readString(jobFile(session, ".exit")).trim());
    }

    @Test
    void theExecutionHostOfAClusterJobLosesItsCluster() throws Exception {
        final String session = runningSession("cluster=c1");
        // The regular expression keeps the text after the last "host=" in the .job file up to the
        // line's end; that text must equal the metadata's execution host plus "@c1", so the
        // metadata holds the host without its cluster.
        assertEquals(metadata(session).get("INTERACTIVE_SESSION_EXECUTION_HOST") + "@c1",
                Files.readString(jobFile(session, ".job")).replaceAll("(?s).*host=([^\\n]+).*", "$1"));
    }

    @Test
    void aDesktopOfTheDelegateRunsWithItsLogAndConnectFileUntilItIsClosed() throws Exception {
        // With a delegate, the session runs through the delegate rather than a job manager, and
        // its connect file carries the delegate's own session id.
        final String session = runningSession("delegate=delegate");
        assertTrue(interactive("log.data", "sessionUri=" + session).contains("Remote-desktop server (dcv2, auth external) ready"));
        final String connect = interactive("get.connect.file", "sessionUri=" + session);
        assertTrue(connect.startsWith("[connect]\nhost=") && connect.contains("sessionid="
                + metadata(session).get("INTERACTIVE_SESSION_DELEGATESESSIONID")), connect);
        // Closing a delegate session reports success at once; the Closed status only appears after
        // a later update.
        assertTrue(interactive("close.sessions", "sessionUris=" + session).contains("has been called successfully"));
        waitFor(() -> interactive("update.all.sessions") != null && "Closed".equals(status(session)));
    }

    @Test
    void aWindowsDelegateSessionGetsTheWindowsRemote() throws Exception {
        final String session = spooler(interactive("submit", "delegate=delegate", "os=windows", "remote=dcv2"));
        // A Windows session's log reports the "auth dcv" mode rather than the "auth external" mode
        // of the Linux sessions.
        waitFor(() -> interactive("log.data", "sessionUri=" + session).contains("Remote-desktop server (dcv2, auth dcv) ready"));
    }

    @Test
    void aListingThatThrowsLeavesItsPairInErrorForTheOtherSessionsOfTheUpdate() {
        // The log proxy answers null to every call, so logging does nothing.
        final Log log = (Log) Proxy.newProxyInstance(Log.class.getClassLoader(), new Class<?>[] { Log.class },
                (proxy, method, args) -> null);
        // The grid answers with an exception; the delegate has no service that lists its sessions.
        final ScriptletEnvironment unreachable = (ScriptletEnvironment) Proxy.newProxyInstance(
                ScriptletEnvironment.class.getClassLoader(), new Class<?>[] { ScriptletEnvironment.class },
                (proxy, method, args) -> switch (method.getName()) {
                    case "execute" -> throw new IllegalArgumentException("grid unreachable");
                    case "getLog" -> log;
                    case "getEnvironment" -> new Properties();
                    default -> null;
                });
        final JobMap jobs = JobMap.newMap(unreachable);
        // The first lookup runs the grid listing, and its exception reaches the caller.
        assertThrows(IllegalArgumentException.class, () -> jobs.getJob("1", "", "local"));
        // A second lookup with the same last two arguments does not throw; it gets Unknown, so the
        // failed listing is kept for that pair.
        assertEquals(EfUtils.JobStatus.Unknown, jobs.getJob("2", "", "local").getStatus());
        final DelegateSessionMap sessions = DelegateSessionMap.newMap(unreachable);
        assertThrows(IllegalArgumentException.class, () -> sessions.getDelegateSession("1", "", "delegate"));
        // The delegate side behaves the same way, except that the failed pair's sessions come back
        // with the Error status.
        assertEquals(EfUtils.DelegateSessionStatus.Error, sessions.getDelegateSession("2", "", "delegate").getStatus());
    }
}
