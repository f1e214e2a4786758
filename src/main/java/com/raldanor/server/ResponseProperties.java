package com.raldanor.server;

/**
 * What a service tells about the answer to its request: the name of the file the answer is.
 */
public class ResponseProperties {

    private String contentName;

    public String getContentName() {
        return contentName;
    }

    /**
     * Makes the answer a download of the output's text, under this file name, typed by its
     * extension.
     */
    public void setContentName(final String contentName) {
        this.contentName = contentName;
    }
}
