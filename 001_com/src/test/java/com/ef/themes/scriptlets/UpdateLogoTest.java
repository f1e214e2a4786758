package com.ef.themes.scriptlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ef.XMLUtils;
import com.raldanor.common.context.ContextUtils;
import com.raldanor.common.service.SpoolerRepository;
import com.raldanor.common.strategy.scriptlet.DefaultScriptletEnvironment;
import com.raldanor.common.utils.Utils;
import com.raldanor.server.WebApplication;
import com.raldanor.server.spoolers.SpoolerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The themes plug-in's update.logo in the portal's web application, with the runtime tree of the
 * sources, run as the owner of a spooler that holds the new logo.
 */
class UpdateLogoTest {

    private static final String ROOT = new File("001_com/src/main/ef-root").getAbsolutePath();
    private static final Path LOGO = Paths.get(ROOT, "plugins/themes/WEBAPP/nice-jump/images/logo.ef.png");

    private static Server jetty;
    private static Path data;
    private static String spooler;

    @BeforeAll
    static void start(@TempDir final Path dir) throws Exception {
        data = dir.resolve("data");
        System.setProperty("EF_ROOT", ROOT);
        System.setProperty("EF_DATA_ROOT", data.toString());
        System.setProperty("EF_CONF_ROOT", dir.resolve("conf").toString());
        jetty = WebApplication.start();
        final String id = UUID.randomUUID().toString();
        final File folder = Files.createDirectories(dir.resolve(id)).toFile();
        Files.copy(LOGO, folder.toPath().resolve("mine.png"));
        Files.copy(LOGO, dir.resolve("outside.png"));
        final SpoolerImpl ofAnn = new SpoolerImpl(id, folder, "ann", "data", 3_600_000L, false, "test");
        Utils.locate(SpoolerRepository.class).update(ofAnn);
        spooler = ofAnn.getURI();
    }

    @AfterAll
    static void stop() throws Exception {
        jetty.stop();
    }

    /**
     * Runs update.logo as ann in her spooler, with these parameters as names and values.
     */
    private static String updateLogo(final String... parameters) throws Exception {
        final Map<String, String> args = new HashMap<String, String>();
        args.put("EF_REUSE_SPOOLER", spooler);
        for (int i = 0; i < parameters.length; i += 2) {
            args.put(parameters[i], parameters[i + 1]);
        }
        try {
            return XMLUtils.nodeToString(DefaultScriptletEnvironment.run("ann", ROOT + "/plugins/themes/WEBAPP/themes.xml",
                    "//com.raldanor.themes/update.logo", args));
        } finally {
            ContextUtils.clear();
        }
    }

    @Test
    void theLogoOfTheSpoolerBecomesThePortalsLogo() throws Exception {
        final String answer = updateLogo("logo", "mine.png", "logoVersion", "3");
        assertTrue(answer.contains("<ef:success") && answer.contains("Portal Appearance settings updated correctly."),
                answer);
        final Path themes = data.resolve("plugins/themes/themes");
        assertEquals(-1, Files.mismatch(LOGO, themes.resolve("images/logo.png")));
        assertTrue(Files.readString(themes.resolve("conf/current.logo.xml")).contains("<version>3</version>"));
    }

    @Test
    void aMissingVersionOrALogoOutsideTheSpoolerAnswersTheThemesError() throws Exception {
        String answer = updateLogo("logo", "mine.png");
        assertTrue(answer.contains("Themes Error") && answer.contains("Parameter (logoVersion) cannot be empty."), answer);
        answer = updateLogo("logo", "../outside.png", "logoVersion", "4");
        assertTrue(answer.contains("Themes Error") && answer.contains("Error saving the new Logo file."), answer);
    }
}
