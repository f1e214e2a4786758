/*
 * Checks how this package's Server, Session and Screenshot are built from the io.swagger.client
 * model objects, and that a Screenshot writes its decoded image into a folder. Each conversion
 * test builds client objects with their fluent setters, converts them and compares the result
 * field by field. The screenshot test encodes a real PNG as framed MIME Base64 text, so that the
 * written file can be read back with ImageIO. The one logger is passed to the methods that take
 * it.
 */
package com.quaronia.dcvsm.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raldanor.common.utils.log.Log;
import com.raldanor.common.utils.log.LogFactory;
import io.swagger.client.model.CpuInfo;
import io.swagger.client.model.CpuLoadAverage;
import io.swagger.client.model.Host;
import io.swagger.client.model.Memory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModelTest {

    /**
     * Passed to lookupStatus and Screenshot.write, which take the logger as an argument.
     */
    private final Log log = LogFactory.getLog(ModelTest.class);

    @Test
    void serverConvertsWithItsHostAndTheStateItsAvailabilityGives() {
        Host host = new Host()
                .memory(new Memory().totalBytes(8_000L).usedBytes(2_000L))
                .cpuInfo(new CpuInfo().vendor("GenuineIntel").numberOfCpus(4))
                .cpuLoadAverage(new CpuLoadAverage().oneMinute(0.5f));
        // An unavailable server with a reason takes that reason's constant as its state. The
        // checks below show that an available server maps to AVAILABLE, and that an unavailable
        // one with no reason maps to null.
        Server server = Server.from(new io.swagger.client.model.Server().id("s1").host(host)
                .availability(io.swagger.client.model.Server.AvailabilityEnum.UNAVAILABLE)
                .unavailabilityReason(io.swagger.client.model.Server.UnavailabilityReasonEnum.SERVER_FULL));

        assertEquals("s1", server.id());
        assertEquals(8_000L, server.memoryTotalBytes());
        assertEquals(2_000L, server.memoryUsedBytes());
        // A field left unset in the client Memory comes through as null, not zero.
        assertNull(server.swapTotalBytes());
        assertEquals("GenuineIntel", server.cpu().vendor());
        assertEquals(4, server.cpu().numberOfCpus());
        assertEquals(0.5f, server.cpu().loadAverageOneMinute());
        assertEquals(Server.ServerStateEnum.SERVER_FULL, server.state());
        assertEquals(Server.ServerStateEnum.AVAILABLE, Server.from(new io.swagger.client.model.Server()
                .availability(io.swagger.client.model.Server.AvailabilityEnum.AVAILABLE)).state());
        assertNull(Server.from(new io.swagger.client.model.Server()
                .availability(io.swagger.client.model.Server.AvailabilityEnum.UNAVAILABLE)).state());
    }

    @Test
    void sessionConvertsWithItsFieldsAndDefaults() {
        Session session = Session.From(new io.swagger.client.model.Session().id("x1").name("desk").owner("ann")
                .type("Virtual").state("ready").creationTime(OffsetDateTime.of(2024, 5, 1, 10, 30, 0, 0, ZoneOffset.UTC))
                .server(new io.swagger.client.model.Server().id("s1")));

        assertEquals("x1", session.id());
        assertEquals("desk", session.name());
        assertEquals("ann", session.owner());
        assertEquals("Virtual", session.type());
        // The UTC offset is dropped from the text, and so are the seconds, which are zero here.
        assertEquals("2024-05-01T10:30", session.creationTime());
        // Unset fields get defaults: a missing disconnection time becomes the text None, and a
        // missing client count becomes 0.
        assertEquals("None", session.lastDisconnectionTime());
        assertEquals(0L, session.maxConcurrentClients());
        assertEquals("s1", session.server().id());
        // The state text "ready" maps to READY, and a text with no matching status, such as
        // "gone", maps to UNKNOWN.
        assertEquals(Session.Status.READY, Session.lookupStatus(session.state(), log));
        assertEquals(Session.Status.UNKNOWN, Session.lookupStatus("gone", log));
    }

    @Test
    void screenshotIsWrittenAsPng(@TempDir Path spoolerDir) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 image keeps the PNG tiny while the width and height checks still prove that it
        // was decoded.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // Screenshot.write has to get past the BEGIN and END lines and the MIME encoder's line
        // breaks, because the written file must read back as a valid PNG.
        String base64 = "-----BEGIN SCREENSHOT-----\n" + Base64.getMimeEncoder().encodeToString(png.toByteArray())
                + "\n-----END SCREENSHOT-----\n";

        new Screenshot(base64, "png").write(spoolerDir, log);

        BufferedImage image = ImageIO.read(spoolerDir.resolve("screenshot.png").toFile());
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // A write that succeeds leaves no .tmp file behind.
        assertFalse(Files.exists(spoolerDir.resolve("screenshot.png.tmp")));
        // Asking for the jpg format throws UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> new Screenshot(base64, "jpg").write(spoolerDir, log));
    }
}
