package com.raldanor.server.upload;

import com.raldanor.common.service.SpoolerInfo;
import com.raldanor.common.utils.Utils;

import java.io.File;

/**
 * The spooler of an upload that names no service: a data spooler on this server, in the spooler
 * folder (EF_ROOT/tmp when none is set), that lives one day, as the service definitions' default.
 */
class UploadSpoolerInfo implements SpoolerInfo {

    private static final long ONE_DAY_MS = 24 * 60 * 60 * 1000L;

    private final String serverPath;

    UploadSpoolerInfo(final String spoolerDir) {
        this.serverPath = Utils.isVoid(spoolerDir) ? new File(Utils.getEfRoot(), "tmp").getPath() : spoolerDir;
    }

    @Override
    public String getAgentName() {
        return "";
    }

    @Override
    public String getServerPath() {
        return serverPath;
    }

    @Override
    public String getAgentPath() {
        return serverPath;
    }

    @Override
    public long getTimeToLive() {
        return ONE_DAY_MS;
    }

    @Override
    public String getType() {
        return "data";
    }

    @Override
    public boolean getHidden() {
        return false;
    }

    @Override
    public String toString() {
        return "upload spooler in (" + serverPath + ")";
    }
}
