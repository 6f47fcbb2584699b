// Stand-in for the Kafka Connect Couchbase connector's filter contract (the connector is not served by a registry).
package com.couchbase.connect.kafka.filter;

import com.couchbase.connect.kafka.handler.source.DocumentEvent;

/**
 * Decides whether a document event goes on to the source handler.
 */
public interface Filter {

    /**
     * @param event the document event read from the bucket
     * @return true to keep the event, false to drop it
     */
    boolean pass(DocumentEvent event);
}
