// Stand-in for the Kafka Connect Couchbase connector's document event (the connector is not served by a registry).
package com.couchbase.connect.kafka.handler.source;

/**
 * A change of one document as the connector reads it from the bucket.
 */
public class DocumentEvent {

    /**
     * Kind of change.
     */
    public enum Type {
        MUTATION, DELETION, EXPIRATION, UNKNOWN
    }

    private final Type type;
    private final String key;
    private final byte[] content;
    private final long cas;

    public DocumentEvent(Type type, String key, byte[] content, long cas) {
        this.type = type;
        this.key = key;
        this.content = content;
        this.cas = cas;
    }

    public Type type() {
        return type;
    }

    public String key() {
        return key;
    }

    public byte[] content() {
        return content;
    }

    public long cas() {
        return cas;
    }
}
