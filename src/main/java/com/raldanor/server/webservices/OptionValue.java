package com.raldanor.server.webservices;

/**
 * The values a web-service caller gives a service option; for an attachment they are the names of
 * the attached files.
 */
public class OptionValue {

    private String id;
    private String[] values;
    private boolean attachment;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String[] getValues() {
        return values;
    }

    public void setValues(final String[] values) {
        this.values = values;
    }

    public boolean isAttachment() {
        return attachment;
    }

    public void setAttachment(final boolean attachment) {
        this.attachment = attachment;
    }
}
