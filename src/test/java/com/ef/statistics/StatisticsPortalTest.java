/*
 * Tests the admin plug-in's statistics services in a web application started on a temporary
 * runtime tree. The repository-directory property points at a temporary folder, and one
 * update.statistics call in start creates the round-robin databases that every test relies on. The
 * tests request reports, a chart, a CSV export and UDP gauge lines over HTTP, and they open
 * database files directly with rrd4j. The repository property is shared state: one test changes it
 * and restores it, and stop clears it.
 */
package com.ef.statistics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.statistics.resources.JVM;
import com.raldanor.common.strategy.scriptlet.ServerInfo;
import com.raldanor.server.WebApplication;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;

/**
 * The statistics services of the admin plug-in in the portal's web application, with the runtime
 * trees of the kernel, of the plug-in, and of the interactive plug-in and the stand-in job manager
 * "local", whose jobs the statistics count. No license validates, so no license has figures.
 */
class StatisticsPortalTest {

    private static Server jetty;
    private static String root;
    private static Path efRoot;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        efRoot = WebApplication.runtimeTree(dir, ".", "stubs");
        // The admin plug-in's file-system script is marked executable so the update can run it.
        efRoot.resolve("plugins/admin/bin/get.fsinfo.sh").toFile().setExecutable(true);
        // The property is set before the server starts.
        System.setProperty("ef.repository.dir", Files.createDirectories(dir.resolve("data/repository")).toString());
        jetty = WebApplication.start();
        root = WebApplication.root(jetty);
        // Creates the statistics spooler and its databases once, for all tests.
        assertTrue(run("update.statistics").contains("DBs updated correctly."));
    }

    /**
     * The jobs still running (local processes) end before the temporary folders go.
     */
    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
        // The property is cleared so that later test classes in the same JVM do not see it.
        System.clearProperty("ef.repository.dir");
        for (final ProcessHandle job : ProcessHandle.current().descendants().collect(Collectors.toList())) {
            job.destroy();
            job.onExit().join();
        }
    }

    /**
     * Returns raw bytes because a chart is binary; run decodes the text answers as UTF-8.
     */
    private static byte[] get(final String path) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL(root + path).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    private static String run(final String service) throws Exception {
        return new String(get("/raldanor/admin/statistics.xml?_uri=//com.raldanor.admin/" + service),
                StandardCharsets.UTF_8);
    }

    /**
     * @return the folder of the statistics spooler, which holds the databases
     */
    private static File statisticsSpooler() {
        // Searches every file under the spoolers folder beside the runtime root for
        // efstatistics.rrd and returns its folder; get throws NoSuchElementException if no update
        // has created it.
        return FileUtils.listFiles(efRoot.resolveSibling("spoolers").toFile(), null, true).stream()
                .filter(file -> file.getName().equals("efstatistics.rrd")).findFirst().get().getParentFile();
    }

    /**
     * @return the gauges that push.metrics sends, a line each
     */
    private static String metrics() throws Exception {
        // Binds an ephemeral loopback UDP port and hands it to push.metrics as the target; the
        // 30-second timeout makes a missing packet fail the test instead of hanging it.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            socket.setSoTimeout(30000);
            assertTrue(run("push.metrics&STATSD_ADDR=127.0.0.1&STATSD_PORT=" + socket.getLocalPort())
                    .contains("Metrics sent successfully"));
            // Only one packet is read, and any payload longer than 512 bytes is cut at 512.
            final DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theUpdateDrawsTheChartsThatTheReportsLinkTo() throws Exception {
        // Takes the chart URL from the report's first sm-graph element; its &amp; escapes are
        // turned back into & before the chart is fetched.
        final Matcher link = Pattern.compile("<ef:sm-graph [^>]*>([^<]+)</ef:sm-graph>").matcher(run("server.load"));
        assertTrue(link.find());
        final byte[] chart = get(link.group(1).replace("&amp;", "&"));
        // The first four bytes must be the PNG signature.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(chart, 4));
    }

    @Test
    void theReportsHoldThisServersFiguresAndTheLicenseStatus() throws Exception {
        final String load = run("server.load");
        // The load report groups this server's figures with an empty host attribute.
        assertTrue(load.contains("<ef:sm-group database=\"efstatistics\" host=\"\" type=\"load\"><ef:sm-view")
                && load.contains("type=\"remote-load\"") && load.contains("type=\"memory\""), load);
        final String usage = run("usage.statistics");
        assertTrue(usage.contains("<ef:system-monitor") && usage.contains("type=\"spoolers-no\""), usage);
        final String licenses = run("licenses.statistics");
        assertTrue(licenses.contains("<ef:system-monitor") && licenses.contains("<ef:license-status")
                && !licenses.contains("<ef:license "), licenses);
    }

    @Test
    void aDataSourceIsExportedAsCsvAndAnUnknownOneAsNothing() throws Exception {
        // a database of three known minutes beside the others, in the statistics spooler
        final File spooler = statisticsSpooler();
        // The start time is the current time in whole minutes, expressed in seconds, minus ten
        // minutes: 1,000,000,123 ms gives 16,666 minutes, which is 999,960 s, so the start is
        // 999,360.
        final long start = System.currentTimeMillis() / 60000 * 60 - 600;
        // One gauge is sampled every 60 s with a 120 s heartbeat and a floor of 0; a MAX archive
        // keeps 100 one-step rows.
        final RrdDef definition = new RrdDef(new File(spooler, "test.rrd").getPath(), start, 60);
        definition.addDatasource("spool.count", DsType.GAUGE, 120, 0, Double.NaN);
        definition.addArchive(ConsolFun.MAX, 0.5, 1, 100);
        try (RrdDb database = RrdDb.getBuilder().setRrdDef(definition).build()) {
            // Samples at start+60, start+120 and start+180 store the values 1, 2 and 3.
            for (int minute = 1; minute <= 3; minute++) {
                database.createSample(start + 60 * minute).setValue("spool.count", minute).update();
            }
        }
        final String csv = run("generate.csv.file&database=test&datasource=spool.count&interval=1&unit=jobs");
        // The header is built from the datasource name and the unit, and exactly three rows must
        // follow, each holding a timestamp and a value written like +2.0E00.
        assertTrue(csv.matches("Date,Spool count \\(jobs\\)\n"
                + "(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[^,]+,\\+[123]\\.0+E00\n){3}"), csv);
        // A datasource that is not in the database gives an empty body.
        assertEquals("", run("generate.csv.file&database=test&datasource=nothing&interval=1&unit=jobs"));
    }

    @Test
    void theMetricsAreSentAsStatsdGauges() throws Exception {
        final String lines = metrics();
        // the session spoolers' file system has the name of its data sources in the databases
        assertTrue(lines.startsWith("cpu.loadAvg:") && lines.contains("\nfilesystem.sessi.usedSize:")
                && lines.matches("([\\w.]+:[-\\d.E]+\\|g\n)+"), lines);
    }

    @Test
    void aRunningJobOfTheGridIsCountedInTheMetricsAndTheDatabase() throws Exception {
        // Requesting a Linux desktop submits one session job to the local job manager.
        final String session = new String(get("/raldanor/interactive/desktops.xml?_uri=//interactive.desktops/linux.desktop"),
                StandardCharsets.UTF_8);
        assertTrue(session.contains("<ef:spooler type=\"session\""), session);
        final String lines = metrics();
        // The gauges must count that job both as running and in the total.
        assertTrue(lines.contains("\njobs.running:1|g\n") && lines.contains("\njobs.total:1|g\n"), lines);
        Thread.sleep(1000); // a database takes one update a second
        assertTrue(run("update.statistics").contains("DBs updated correctly."));
        // The database is opened read-only, so reading it leaves the server's file untouched.
        try (RrdDb database = RrdDb.getBuilder().setPath(new File(statisticsSpooler(), "efstatistics.rrd").getPath())
                .readOnly().build()) {
            assertEquals(1, database.getLastDatasourceValue("jobs.runningCount"));
        }
    }

    @Test
    void aFileSystemWithoutMountPointSkipsNoDatabase() throws Exception {
        // The script prints a used size with no mount point; passing it as ADMIN_SCRIPT_FS_INFO
        // makes the update use it, and the update must still succeed.
        final Path script = Files.writeString(efRoot.resolve("no-mount-point.sh"), "#!/bin/sh\necho FS_USED_SIZE=1\n");
        script.toFile().setExecutable(true);
        Thread.sleep(1000); // a database takes one update a second
        assertTrue(run("update.statistics&ADMIN_SCRIPT_FS_INFO=" + script).contains("DBs updated correctly."));
    }

    @Test
    void intervalsWithoutLabelsGetLabelsOfTheirOwn() throws Exception {
        // Four intervals are declared, and the fourth, 720 hours, has no label.
        final String usage = run("usage.statistics&ADMIN_RRDB_GRAPH_TIME_INTERVAL_NUMBER=4"
                + "&ADMIN_RRDB_GRAPH_TIME_INTERVAL_4=720");
        // The unlabeled interval gets a generated "Last 720 Hours" label and follows the 168-hour
        // "Last Week" entry.
        assertTrue(usage.contains("<ef:sm-time-window interval=\"168\" label=\"Last Week\"/>"
                + "<ef:sm-time-window interval=\"720\" label=\"Last 720 Hours\"/>"), usage);
    }

    @Test
    void aFolderWithASpaceIsMeasuredAndThePieChartsStartWithTheirFirstSlice() throws Exception {
        // The original value is kept so the finally block can restore it for the other tests.
        final String repository = System.getProperty("ef.repository.dir");
        // The folder name contains a space, which the measurement must handle.
        System.setProperty("ef.repository.dir", Files.createDirectories(efRoot.resolveSibling("data/the repository")).toString());
        try {
            Thread.sleep(1000); // a database takes one update a second
            assertTrue(run("update.statistics").contains("DBs updated correctly."));
            // the repository is on the spoolers' file system, and a pie chart's first value and label open its text
            final File spooler = statisticsSpooler();
            // The update records the same mount point for the repository as for the spoolers.
            assertEquals(Files.readString(new File(spooler, ".spoolers.mountpoint").toPath()),
                    Files.readString(new File(spooler, ".repository.mountpoint").toPath()));
            final String load = run("server.load");
            // The pie chart's series must open with two integers, the second of which may be
            // negative, and its labels must open with the repository size.
            assertTrue(Pattern.compile("<ch:series>\\d+,-?\\d+").matcher(load).find()
                    && load.contains("<ch:labels>Repository Size: "), load);
        } finally {
            System.setProperty("ef.repository.dir", repository);
        }
    }

    @Test
    void aServerThatIsUpHasAJvmViewBeforeItsFirstUpdate() throws Exception {
        final JVM jvm = new JVM(null, ServerInfo.newLocalServer());
        // Built from a local server's info with a null first argument, the JVM view has an element
        // with empty text before any update has run.
        assertEquals("", jvm.toElem(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()).getTextContent());
    }
}
