package com.raldanor.server.webservices;

/**
 * A credential that a web-service caller authenticates with: its name and value, with the type
 * and description of the login field it fills.
 */
public class Credentials {

    private String name;
    private String value;
    private String type;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }
}
