package com.raldanor.server.upload;

/**
 * An upload session: the browser window it belongs to, and the spooler its files go to.
 */
class UploadSessionParams {

    private final String wid;
    private final String sid;
    private final String spoolerUri;
    private final String clientType;

    UploadSessionParams(final String wid, final String sid, final String spoolerUri, final String clientType) {
        this.wid = wid;
        this.sid = sid;
        this.spoolerUri = spoolerUri;
        this.clientType = clientType;
    }

    String getWid() {
        return wid;
    }

    String getSid() {
        return sid;
    }

    String getSpoolerUri() {
        return spoolerUri;
    }

    /**
     * @return the kind of client that uploads, as it named itself
     */
    String getClientType() {
        return clientType;
    }
}
