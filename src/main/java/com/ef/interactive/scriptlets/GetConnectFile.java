package com.ef.interactive.scriptlets;

import com.ef.EFError;
import com.ef.interactive.SessionFactory;
import com.ef.interactive.SessionWrapper;
import com.raldanor.common.strategy.scriptlet.ScriptletEnvironment;
import com.raldanor.repository.SpoolerDetails;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Simple scriptlet to get the connect file from a session.
 */
public class GetConnectFile extends AbstractInteractiveScriptlet {

    /**
     * Create a new instance.
     * 
     * @param raldanor raldanor passed to the scriptlet
     */
    public GetConnectFile(final ScriptletEnvironment raldanor) {

        super(raldanor);
    }

    /**
     * Return the connect file.
     * 
     * @return The connect file
     */
    public final String run() {

        // getRequiredProperty throws on a void sessionUri before any spooler lookup.
        final SpoolerDetails sessionSpooler = raldanor().getSpooler(
            getRequiredProperty("sessionUri"));

        try {
            final SessionWrapper session = SessionFactory.wrap(raldanor(),
                sessionSpooler);

            // A malformed stored path throws InvalidPathException, which the catch below turns
            // into an error document.
            final Path connectFile = Paths.get(session.getConnectFile());
            // The content name is set before reading, so it is set even when the read fails.
            setFileName(connectFile);

            // The whole file is read into memory and decoded with the platform default charset.
            final byte[] encoded = Files.readAllBytes(connectFile);
            return new String(encoded, Charset.defaultCharset());
        } catch (IOException | InvalidPathException e) {
            return new EFError("Interactive Error", String.format("Error "
                + "getting connection file from Spooler (%s)",
                sessionSpooler.getPath()), e.getMessage()).toString();
        }
    }

    /**
     * Set the filename for the response.
     * 
     * @param connectFile
     *            the connect file
     */
    private void setFileName(final Path connectFile) {
        raldanor().getResponseProperties()
            .setContentName(connectFile.getFileName().toString());
    }
}
