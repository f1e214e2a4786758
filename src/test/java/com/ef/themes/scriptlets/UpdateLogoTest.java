/*
 * Runs the themes plug-in's update.logo scriptlet service directly through
 * DefaultScriptletEnvironment, with no user. It uses a runtime tree copied into a temporary folder
 * and a Jetty server started once for the class. The helper turns name and value pairs into the
 * argument map and clears the context after each run. Each test reads the returned XML text, and
 * the first also reads the files the service writes under the data root.
 */
package com.ef.themes.scriptlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.strategy.scriptlet.DefaultScriptletEnvironment;
import com.raldanor.server.WebApplication;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The themes plug-in's update.logo in the portal's web application, with the runtime tree of the
 * sources, run with no user (a user's run needs a license), in a spooler of its own.
 */
class UpdateLogoTest {

    /**
     * The default logo in the sources; the first test compares it byte for byte with the logo the
     * service writes.
     */
    private static final Path LOGO = Paths.get("src/main/ef-root/plugins/themes/WEBAPP/nice-jump/images/logo.ef.png");

    private static Server jetty;
    private static Path data;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        // Sets the EF_* system properties before the server starts, so the service reads and
        // writes under this temporary folder.
        WebApplication.runtimeTree(dir, ".");
        data = dir.resolve("data");
        jetty = WebApplication.start();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * Runs update.logo, with these parameters as names and values.
     */
    private static String updateLogo(final String... parameters) throws Exception {
        final Map<String, String> args = new HashMap<String, String>();
        // Reads the parameters two at a time, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < parameters.length; i += 2) {
            args.put(parameters[i], parameters[i + 1]);
        }
        try {
            return XMLUtils.nodeToString(DefaultScriptletEnvironment.run(null, "${EF_ROOT}/plugins/themes/WEBAPP/themes.xml",
                    "//com.raldanor.themes/update.logo", args));
        } finally {
            // Runs whether or not the service throws, so the next call starts from a cleared
            // context.
            ContextUtils.clear();
        }
    }

    @Test
    void withNoLogoTheDefaultLogoBecomesThePortalsLogo() throws Exception {
        final String answer = updateLogo("logoVersion", "3");
        assertTrue(answer.contains("<ef:success") && answer.contains("Portal Appearance settings updated correctly."),
                answer);
        final Path themes = data.resolve("plugins/themes/themes");
        // Files.mismatch returns -1 only when both files have the same content, so the default
        // logo was copied unchanged.
        assertEquals(-1, Files.mismatch(LOGO, themes.resolve("images/logo.png")));
        assertTrue(Files.readString(themes.resolve("conf/current.logo.xml")).contains("<version>3</version>"));
    }

    @Test
    void aMissingVersionOrALogoOutsideTheSpoolerAnswersTheThemesError() throws Exception {
        String answer = updateLogo("logo", "mine.png");
        assertTrue(answer.contains("Themes Error") && answer.contains("Parameter (logoVersion) cannot be empty."), answer);
        // A logo name that climbs one folder up is refused with a save error, even though
        // logoVersion is given this time.
        answer = updateLogo("logo", "../" + LOGO.getFileName(), "logoVersion", "4");
        assertTrue(answer.contains("Themes Error") && answer.contains("Error saving the new Logo file."), answer);
    }
}
