// Stand-in for the Kafka Connect Couchbase connector's source handler type (the connector is not served by a registry).
package com.couchbase.connect.kafka.handler.source;

/**
 * Marker of the classes that turn document events into Kafka records; the connector names one
 * in its configuration.
 */
public interface SourceHandler {
}
