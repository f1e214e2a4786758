/*
 * Drives the scriptlet API over HTTP through the services of a test plug-in. Setup copies the
 * project's runtime tree into a temporary folder and writes the SDF below into it. It also writes
 * two jars that each hold a test.txt, then starts Jetty and keeps the base URL of the plug-in's
 * services. Each test appends a service id and its parameters to that URL and reads the text
 * answer. The services set and query spooler metadata, call one another with or without a user,
 * schedule repeating triggers, report on the JVM and name a downloaded file.
 */
package com.raldanor.common.strategy.scriptlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.server.WebApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scriptlet API ("raldanor") as services of a test plug-in, in a copy of the sources' runtime
 * tree, use it through the portal's web application.
 */
class DefaultScriptletEnvironmentTest {

    /**
     * Each action is a scriptlet whose last expression is its answer, and bare names such as mark,
     * query, file, id and repeat come from the request parameters. In tick, the doubled backslash
     * reaches the scriptlet as \n, so each run appends one line.
     */
    private static final String SDF = """
        <?xml version="1.0" encoding="UTF-8"?>
        <ef:agent xmlns:ef="http://www.raldanor.com/2000/RaldaNor" id="test">
          <ef:service id="keep">
            <ef:spooler/>
            <ef:action id="keep" context="scriptlet" type="java"><![CDATA[
              env = raldanor.getEnvironment();
              raldanor.getSpooler(env.getProperty("EF_SPOOLER_URI")).setMetadata("TEST_MARK", mark);
              "<kept><uri>" + env.getProperty("EF_SPOOLER_URI") + "</uri><files>"
                  + new File(env.getProperty("EF_SPOOLER")).list().length + "</files><user>["
                  + env.getProperty("EF_USER") + "]</user><call>" + env.getProperty("EF_CALLSERVICE_REQUEST")
                  + "</call></kept>";
            ]]></ef:action>
          </ef:service>
          <ef:service id="find">
            <ef:action id="find" context="scriptlet" type="java"><![CDATA[
              found = "";
              for (s : raldanor.queryAllSpoolers(query, "data")) {
                  found += "<uri>" + s.getUri() + "</uri>";
              }
              "<found>" + found + "</found>";
            ]]></ef:action>
          </ef:service>
          <ef:service id="call">
            <ef:action id="call" context="scriptlet" type="java"><![CDATA[
              args = new HashMap();
              args.put("mark", mark);
              asUser = raldanor.getEnvironment().getProperty("as");
              asUser == null ? raldanor.execute("//test/keep", args)
                  : raldanor.executeAsUser(asUser, "${EF_ROOT}/plugins/test/WEBAPP/test.xml", "//test/keep", args);
            ]]></ef:action>
          </ef:service>
          <ef:service id="schedule">
            <ef:action id="schedule" context="scriptlet" type="java"><![CDATA[
              import com.raldanor.scheduler.TriggerBuilder;
              args = new HashMap();
              args.put("file", file);
              args.put("stop", raldanor.getEnvironment().getProperty("stop"));
              trigger = TriggerBuilder.newSimpleTrigger().withId(id).withGroup("test")
                  .withRepeatCount(Integer.parseInt(repeat)).withRepeatInterval(100)
                  .withTimeUnit(TriggerBuilder.TimeUnit.MILLISECONDS).startNow().build();
              "<scheduled>" + raldanor.schedule("//test/tick", args, trigger) + "</scheduled>";
            ]]></ef:action>
          </ef:service>
          <ef:service id="tick">
            <ef:action id="tick" context="scriptlet" type="java"><![CDATA[
              env = raldanor.getEnvironment();
              trigger = raldanor.getTrigger(env.getProperty("EF_TRIGGER_ID"), env.getProperty("EF_TRIGGER_GROUP"));
              out = new FileWriter(file, true);
              out.write(trigger.getId() + " " + trigger.getTimesTriggered() + "\\n");
              out.close();
              if (env.getProperty("stop") != null) {
                  trigger.delete();
              }
            ]]></ef:action>
          </ef:service>
          <ef:service id="performance">
            <ef:action id="performance" context="scriptlet" type="java"><![CDATA[
              server = raldanor.getPerformance().getLocalServer();
              "<server><status>" + server.getStatus() + "</status><start>" + server.getStartTime() + "</start></server>";
            ]]></ef:action>
          </ef:service>
          <ef:service id="resources">
            <ef:action id="resources" context="scriptlet" type="java"><![CDATA[
              "<resources>" + Collections.list(Thread.currentThread().getContextClassLoader()
                  .getResources("test.txt")) + "</resources>";
            ]]></ef:action>
          </ef:service>
          <ef:service id="csv">
            <ef:action id="csv" context="scriptlet" type="java"><![CDATA[
              raldanor.getResponseProperties().setContentName("report.csv");
              "a,b";
            ]]></ef:action>
          </ef:service>
        </ef:agent>
        """;

    private static Server jetty;
    private static String services;
    private static Path data;

    @BeforeAll
    static void start(@TempDir final Path temp) throws Exception {
        // runtimeTree also points the EF_* properties at temp, so the server loads the SDF and
        // jars written below when it starts.
        final File root = WebApplication.runtimeTree(temp, ".").toFile();
        FileUtils.writeStringToFile(new File(root, "plugins/test/WEBAPP/test.xml"), SDF, StandardCharsets.UTF_8);
        // Two jars with the same entry name let the resources test check that each jar is seen
        // exactly once.
        for (final String jar : new String[] {"a.jar", "b.jar"}) {
            final File file = new File(root, "plugins/test/lib/jars/" + jar);
            file.getParentFile().mkdirs();
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
                // An empty entry is enough, because the scriptlet only looks up the entry by name.
                out.putNextEntry(new JarEntry("test.txt"));
            }
        }
        data = temp.resolve("data");
        jetty = WebApplication.start();
        // Tests append a service id to the trailing _uri=//test/, followed by their own
        // &name=value parameters.
        services = WebApplication.root(jetty)
                + "/raldanor/test/test.xml?_uri=//test/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static HttpURLConnection open(final String query) throws Exception {
        return (HttpURLConnection) new URL(services + query).openConnection();
    }

    /**
     * getInputStream throws on an error status, so a request that fails also fails the test.
     */
    private static String get(final String query) throws Exception {
        try (InputStream in = open(query).getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String find(final String query) throws Exception {
        // The query is URL-encoded because it holds spaces, quotes and equals signs.
        return get("find&query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
    }

    private static String text(final String answer, final String element) {
        // The element text may not contain '<', so an empty element such as <found/> never
        // matches, and a missing element fails the test.
        final Matcher matcher = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher.group(1);
    }

    @Test
    void aServiceWithASpoolerRunsInANewOneWhoseMetadataAQueryFinds() throws Exception {
        final String first = get("keep&mark=kept");
        final String second = get("keep&mark=kept");
        // The scriptlet counts the files in EF_SPOOLER, and 0 shows that the run started in an
        // empty spooler.
        assertEquals("0", text(first, "files"), first);
        // Two runs of the same service get different spooler URIs.
        assertNotEquals(text(first, "uri"), text(second, "uri"));
        // Both spoolers carry the mark their own run wrote, so both match the query.
        final String found = find("metadata.TEST_MARK = \"kept\" and metadata.EF_SPOOLER_TYPE = \"data\"");
        assertTrue(found.contains(text(first, "uri")) && found.contains(text(second, "uri")), found);
        // A mark that no run wrote gives an empty found element.
        assertTrue(find("metadata.TEST_MARK = \"other\"").contains("<found/>"));
    }

    @Test
    void executeGivesTheOutputOfAServiceRunAsACallServiceRequestAndARunAsAUserNeedsTheLicense() throws Exception {
        // Requested over HTTP, keep sees no EF_CALLSERVICE_REQUEST property, which the string
        // concatenation turns into null.
        assertEquals("null", text(get("keep&mark=direct"), "call"));
        final String called = get("call&mark=called");
        // Reached through execute, the same service sees the property as true and an empty user.
        assertEquals("true", text(called, "call"), called);
        assertEquals("[]", text(called, "user"), called);
        final String asBob = get("call&mark=asBob&as=bob");
        // executeAsUser answers a license error, and the next line shows that keep never set a
        // mark on any spooler.
        assertTrue(asBob.contains("License Error") && asBob.contains("No license (EF Base@NI SP Software)"), asBob);
        assertTrue(find("metadata.TEST_MARK = \"asBob\"").contains("<found/>"));
    }

    @Test
    void aTriggerRunsItsServiceOnceAndThenRepeatCountTimesUnlessDeleted() throws Exception {
        final Path all = data.resolve("all.txt");
        final Path once = data.resolve("once.txt");
        get("schedule&id=all&repeat=2&file=" + all);
        get("schedule&id=once&repeat=5&stop=true&file=" + once);
        // Polls up to 100 times, 100 ms apart (about ten seconds), until all.txt holds its three
        // lines.
        for (int i = 0; i < 100 && !(Files.exists(all) && Files.readAllLines(all).size() >= 3); i++) {
            Thread.sleep(100);
        }
        // The extra wait lets any run beyond the expected ones show up before the exact comparison
        // below.
        Thread.sleep(500);
        // A repeat count of 2 gives three runs, with getTimesTriggered counting 0, 1 and 2.
        assertEquals(List.of("all 0", "all 1", "all 2"), Files.readAllLines(all));
        // The once trigger deletes itself on its first run, so its repeat count of 5 never takes
        // effect.
        assertEquals(List.of("once 0"), Files.readAllLines(once));
    }

    @Test
    void performanceReportsThisJvm() throws Exception {
        final String server = get("performance");
        assertEquals("OK", text(server, "status"), server);
        // The reported start time equals this JVM's own start time, so the local server is the JVM
        // running the test.
        assertEquals(String.valueOf(ManagementFactory.getRuntimeMXBean().getStartTime()), text(server, "start"));
    }

    @Test
    void aScriptletFindsAResourceInEachOfItsPluginsJarsOnce() throws Exception {
        final String resources = text(get("resources"), "resources");
        // Collections.list prints as a comma-separated list, so exactly two parts means each jar's
        // test.txt was found once.
        assertTrue(resources.contains("/a.jar!/test.txt") && resources.contains("/b.jar!/test.txt")
                && resources.split(",").length == 2, resources);
    }

    @Test
    void aServiceThatNamesItsContentAnswersWithThatFile() throws Exception {
        final HttpURLConnection connection = open("csv");
        // Naming the content makes the answer an attachment with that file name.
        assertEquals("attachment; filename=\"report.csv\"", connection.getHeaderField("Content-Disposition"));
        try (InputStream in = connection.getInputStream()) {
            // The body is the scriptlet's raw output, with no XML wrapper.
            assertEquals("a,b", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
