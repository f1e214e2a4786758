package com.raldanor.server.spoolers;

import com.raldanor.common.User;
import com.raldanor.common.service.Spooler;
import com.raldanor.common.service.SpoolerFactory;
import com.raldanor.common.service.SpoolerInfo;

import java.io.File;
import java.io.UncheckedIOException;
import java.io.IOException;

/**
 * Makes a {@link SpoolerImpl} whose working folder is named by its id, in the server path of
 * its spooler info.
 */
public class DefaultSpoolerFactory implements SpoolerFactory {

    @Override
    public Spooler create(final String id, final SpoolerInfo spoolerInfo, final User owner) {
        final File directory = new File(spoolerInfo.getServerPath(), id);
        if (!directory.mkdirs()) {
            throw new UncheckedIOException(new IOException("couldn't create spooler folder (" + directory + ")"));
        }
        return new SpoolerImpl(id, directory.getAbsoluteFile(), owner == null ? null : owner.getUsername(),
                spoolerInfo.getType(), spoolerInfo.getTimeToLive(), spoolerInfo.getHidden(), spoolerInfo.getAgentName());
    }
}
