package com.raldanor.server.upload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The upload of one file in an upload session, kept by session id and transaction id.
 */
class TransactionData {

    private static final Map<String, Map<String, TransactionData>> DATA =
            new ConcurrentHashMap<String, Map<String, TransactionData>>();

    private final String spoolerUri;
    private final String clientType;
    private volatile String hash;
    private volatile String name;

    private TransactionData(final String spoolerUri, final String clientType) {
        this.spoolerUri = spoolerUri;
        this.clientType = clientType;
    }

    static TransactionData newData(final String sid, final String tid, final String spoolerUri, final String clientType) {
        final TransactionData data = new TransactionData(spoolerUri, clientType);
        DATA.computeIfAbsent(sid, s -> new ConcurrentHashMap<String, TransactionData>()).put(tid, data);
        return data;
    }

    static TransactionData get(final String sid, final String tid) {
        final Map<String, TransactionData> transactions = DATA.get(sid);
        return transactions == null ? null : transactions.get(tid);
    }

    /**
     * Forgets every transaction of the session.
     */
    static void remove(final String sid) {
        DATA.remove(sid);
    }

    static void remove(final String sid, final String tid) {
        final Map<String, TransactionData> transactions = DATA.get(sid);
        if (transactions != null) {
            transactions.remove(tid);
        }
    }

    String getSpoolerUri() {
        return spoolerUri;
    }

    String getHash() {
        return hash;
    }

    String getName() {
        return name;
    }

    /**
     * @param hash the hash the client gives of the file it uploads
     */
    void setHash(final String hash) {
        this.hash = hash;
    }

    /**
     * @param name the name of the file in the spooler
     */
    void setName(final String name) {
        this.name = name;
    }
}
