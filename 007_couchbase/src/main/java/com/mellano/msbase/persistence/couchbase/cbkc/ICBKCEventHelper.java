/*
 * Contract for turning a changed document into event metadata, copying headers into a record, and
 * checking the shared environment.
 */
package com.mellano.msbase.persistence.couchbase.cbkc;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.apache.kafka.connect.header.Headers;

public interface ICBKCEventHelper {

	ICBKCEventMetadata getMetadataForDocument(JsonNode document);

	void populateHeadersFromMap(Headers headers, Map<String, String> headersToAdd);

	boolean isSameSharedEnvKey(ICBKCEventMetadata metadata);

}
