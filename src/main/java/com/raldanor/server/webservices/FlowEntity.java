/*
 * Holds one entry of a spooler listing: its name, size, timestamp, path, whether it is a file, and
 * the URL that fetches it. All fields are final and are set once by the constructor.
 */
package com.raldanor.server.webservices;

/**
 * A file or folder of a spooler as web services show it, with the URL that downloads it.
 */
public class FlowEntity {

    private final String name;
    private final long size;
    private final long timestamp;
    private final String downloadURL;
    /**
     * Taken from the constructor's isFile argument; false marks a folder.
     */
    private final boolean file;
    private final String path;

    /**
     * Each argument is stored as given, with no checks, so a null name, URL or path stays null.
     */
    public FlowEntity(final String name, final long size, final long timestamp, final String downloadURL,
            final boolean isFile, final String path) {
        this.name = name;
        this.size = size;
        this.timestamp = timestamp;
        this.downloadURL = downloadURL;
        this.file = isFile;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public boolean isFile() {
        return file;
    }

    public String getPath() {
        return path;
    }
}
