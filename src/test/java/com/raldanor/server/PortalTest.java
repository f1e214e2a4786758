/*
 * Starts the portal in Jetty on the project's runtime tree and calls the demo plug-in's services
 * over HTTP, appending a service URI and its parameters to the demo SDF's address. The tests check
 * which RaldaNor implementation the container locates. They also check the answers of a working
 * service, a failing one and an unknown one.
 */
package com.raldanor.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raldanor.common.RaldaNor;
import com.raldanor.common.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The portal's web application in Jetty, with the runtime tree of the sources and its demo plug-in.
 */
class PortalTest {

    private static Server jetty;
    private static String demo;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        WebApplication.runtimeTree(dir, ".");
        jetty = WebApplication.start();
        demo = WebApplication.root(jetty)
                + "/raldanor/demo/demo.xml?_uri=";
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    private static String get(final String query) throws Exception {
        try (InputStream in = new URL(demo + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void theContainerIsComposedWithTheProEdition() {
        // Utils.locate must return the class from the pro repository package for the RaldaNor
        // type.
        assertEquals("com.raldanor.server.repository.pro.RaldaNor", Utils.locate(RaldaNor.class).getClass().getName());
    }

    @Test
    void aScriptletServiceAnswersWithItsOutput() throws Exception {
        final String answer = get("//demo/hello&name=Ann");
        // A success carries exit code 0 along with the scriptlet's XML output.
        assertTrue(answer.contains("exit-code=\"0\"") && answer.contains("<greeting>Hello Ann</greeting>"), answer);
    }

    @Test
    void errorsAnswerWithAnError() throws Exception {
        assertTrue(get("//demo/fail").contains("<ef:title>Demo Error</ef:title>"));
        // An unknown service id gives a Service not found error page with a non-error HTTP status,
        // since get would throw otherwise.
        assertTrue(get("//demo/nothing").contains("<ef:title>Service not found</ef:title>"));
    }
}
