package com.quaronia.dcvsm.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Data class to return information for a requested connection
 */
@Data
@Accessors(fluent = true)
public class SessionConnectionData {
    /**
     * Session and credentials returned for one requested connection.
     */
    private Session session;
    private String connectionToken;
    private String userId;
}
