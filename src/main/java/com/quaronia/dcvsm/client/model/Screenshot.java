/*
 * Holds a base64-encoded screenshot with its format and writes it to disk as an image file. write
 * strips marker lines via removeEnclosure, decodes the remaining base64 text and writes the bytes
 * to a temporary file in the given directory. It then moves that file over the final one, so
 * readers of the final path see either the old file or the complete new one when atomic moves are
 * supported. Failures are logged through the passed log, not thrown, except for an unsupported
 * format.
 */
package com.quaronia.dcvsm.client.model;

import com.raldanor.common.utils.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;

import javax.xml.bind.DatatypeConverter;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(fluent = true)
public class Screenshot {

    /**
     * Base64 text, possibly wrapped in "-----BEGIN"/"-----END" lines and split over several lines.
     */
    private String base64Image;
    private String format;

    public Screenshot(String base64Image, String format) {
        this.base64Image = base64Image;
        this.format = format;
    }

    // Drops the "-----BEGIN" / "-----END" marker lines and joins the remaining base64 lines.
    private String removeEnclosure(String base64Image, Log efLog) {
        StringBuilder output = new StringBuilder();
        StringReader stringReader = new StringReader(base64Image);

        try (BufferedReader reader = new BufferedReader(stringReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Kept lines are appended without separators, so a multi-line body becomes one
                // continuous base64 string.
                if (!line.startsWith("-----BEGIN") && !line.startsWith("-----END")) {
                    output.append(line);
                }
            }
        } catch (IOException e) {
            efLog.error("Session#WriteScreenshot: failed removing enclosure from base64 screenshot image.");
        }
        return output.toString();
    }

    public void write(Path spoolerDir, Log efLog) {
        // Only "png" is accepted; any other format fails before a file is touched, and a null
        // format fails here with NullPointerException.
        if (!format.equals("png")) {
            throw new UnsupportedOperationException();
        }
        String output = removeEnclosure(base64Image, efLog);
        String fileName = String.format("screenshot.%s", format);
        Path screenshotPath = spoolerDir.resolve(fileName);
        // The temporary name is the final name plus ".tmp", e.g. screenshot.png.tmp, in the same
        // directory so the move stays on one file system.
        Path tmpScreenshotPath = spoolerDir.resolve(fileName + ".tmp");
        try (FileChannel outChannel = FileChannel.open(tmpScreenshotPath,
                EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))) {
            byte[] screenshotBytes = DatatypeConverter.parseBase64Binary(output);
            outChannel.write(ByteBuffer.wrap(screenshotBytes));
            // The move runs inside the try while the channel is still open; REPLACE_EXISTING
            // overwrites an earlier screenshot.
            Files.move(tmpScreenshotPath, screenshotPath, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException atomicMoveNotSupportedException) {
            // Fall back to a plain (non-atomic) replace of the temporary file.
            try {
                efLog.warn(String.format(
                        "Session#WriteScreenshot: failed writing screenshot image in: %s. Atomic move not supported. ",
                        screenshotPath.toString()));
                Files.move(tmpScreenshotPath, screenshotPath, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                efLog.error(String.format("Session#WriteScreenshot: failed writing screenshot image in: %s.",
                        screenshotPath.toString()));
            }
        } catch (IOException e) {
            efLog.error(String.format("Session#WriteScreenshot: failed writing screenshot image in: %s.",
                    spoolerDir.toString()));

        }
    }
}
