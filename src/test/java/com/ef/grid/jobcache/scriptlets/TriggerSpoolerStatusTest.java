/*
 * Starts the web application on a temporary runtime tree and creates data spoolers that require a
 * status and start as Pending. It then feeds job statuses into the job cache over HTTP, fires the
 * status trigger, and checks which spoolers took a new status. start must run first, since get,
 * spooler and statusOf rely on the root URL and spooler folder it sets, and stop shuts the server
 * after all tests. The trigger works in the background, so the test polls for the expected result.
 */
package com.ef.grid.jobcache.scriptlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.utils.Utils;
import com.raldanor.repository.SpoolerDetails;
import com.raldanor.server.WebApplication;
import com.raldanor.server.spoolers.DefaultSpoolerRepository;
import com.raldanor.server.spoolers.SpoolerImpl;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The job cache in the portal's web application, with the runtime trees of the kernel, the job cache and the stand-ins
 * (the demo's login command, by which the owner of the spoolers logs in).
 */
class TriggerSpoolerStatusTest {

    private static Server jetty;
    private static String root;
    private static Path spoolers;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        // The runtime tree is laid out before the server starts, and spooler folders are placed
        // under its "spoolers" subfolder.
        WebApplication.runtimeTree(dir, ".", "stubs");
        spoolers = dir.resolve("spoolers");
        jetty = WebApplication.start();
        root = WebApplication.root(jetty) + "/raldanor/";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static String get(final String query) throws Exception {
        // getInputStream throws on an error response, so a failing service call fails the test.
        final HttpURLConnection connection = (HttpURLConnection) new URL(root + query).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * A data spooler of the owner's that requires its status, in status Pending.
     */
    private static SpoolerDetails spooler(final String owner) {
        // The spooler is registered in the repository that the running server also locates, so the
        // server's services can find it; a random UUID keeps spoolers from colliding.
        final SpoolerRepository repository = Utils.locate(SpoolerRepository.class);
        final String id = UUID.randomUUID().toString();
        final SpoolerImpl spooler = new SpoolerImpl(id, spoolers.resolve(id).toFile(), owner, "data", 3_600_000L,
                false, "test");
        repository.update(spooler);
        final SpoolerDetails details = new SpoolerDetails(spooler, repository);
        // These two entries mark the spooler as one whose status the trigger maintains, starting
        // from Pending.
        details.setMetadata("EF_SPOOLER_REQUIRE_STATUS", "true");
        details.setMetadata("EF_SPOOLER_STATUS", "Pending");
        return details;
    }

    private static String statusOf(final SpoolerDetails spooler) {
        final DefaultSpoolerRepository repository = (DefaultSpoolerRepository) Utils.locate(SpoolerRepository.class);
        // Clearing the proxy map makes getSpooler build the spooler anew, so the metadata read
        // back is what the trigger wrote.
        repository.clearSpoolerProxyMap();
        return new SpoolerDetails(repository.getSpooler(spooler.getUri()), repository).getMetadata("EF_SPOOLER_STATUS");
    }

    @Test
    void theTriggerGivesTheSpoolersOfALoggedOwnerTheStatusOfTheirJobs() throws Exception {
        // Two spoolers belong to the owner who logs in, one that will get jobs and one that will
        // not; the third belongs to an owner who never logs in.
        final SpoolerDetails withJobs = spooler("ann");
        final SpoolerDetails withoutJobs = spooler("ann");
        final SpoolerDetails ofALoggedOutOwner = spooler("bob");
        get("demo/private.xml?_uri=//private/hello&_username=ann&_password=ann-pw");
        // The add-or-update service takes a grid, a spooler URI, comma-separated job ids and one
        // status: jobs 1 and 2 Done plus job 3 Running make the first spooler's composite status
        // Running, and job 4 Running goes to the other owner's spooler.
        final String cache = "grid/lib/xml/com.raldanor.grid.xml?_uri=//com.raldanor.grid/jobcache.add.or.update"
                + "&grid=lsf&spoolerUri=";
        get(cache + URLEncoder.encode(withJobs.getUri(), "UTF-8") + "&jobids=1,2&status=Done");
        get(cache + URLEncoder.encode(withJobs.getUri(), "UTF-8") + "&jobids=3&status=Running");
        get(cache + URLEncoder.encode(ofALoggedOutOwner.getUri(), "UTF-8") + "&jobids=4&status=Running");
        get("jobcache/jobcache.xml?_uri=//com.raldanor.jobcache/schedule.spooler.status");
        // Polls up to 100 times, 100 ms apart, about ten seconds, and stops early once the status
        // is Running.
        for (int i = 0; i < 100 && !"Running".equals(statusOf(withJobs)); i++) {
            Thread.sleep(100);
        }
        assertEquals("Running", statusOf(withJobs));
        // A spooler with no cached jobs keeps its Pending status.
        assertEquals("Pending", statusOf(withoutJobs));
        // A Running job does not change this spooler, because its owner never logged in.
        assertEquals("Pending", statusOf(ofALoggedOutOwner));
    }
}
