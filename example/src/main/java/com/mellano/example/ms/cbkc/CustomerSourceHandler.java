package com.mellano.example.ms.cbkc;

import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.cbkc.CBKCPluginConfig;
import com.mellano.msbase.persistence.couchbase.cbkc.ICBKCEventHelper;
import com.mellano.msbase.persistence.couchbase.cbkc.ICBKCEventMetadata;
import com.couchbase.connect.kafka.handler.source.DocumentEvent;
import com.couchbase.connect.kafka.handler.source.SourceHandler;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.kafka.connect.header.ConnectHeaders;
import org.apache.kafka.connect.header.Header;
import org.springframework.stereotype.Component;

/**
 * The connector's source handler for customer documents: configures the CBKC plugin once with the
 * connector's settings, then turns a document that refers to its data-consistency event into the
 * record to publish (the resource message and the forwarded headers).
 */
@Component
public class CustomerSourceHandler implements SourceHandler {

	@Inject
	private CBKCPluginConfig pluginConfig;
	@Inject
	private ICBKCEventHelper eventHelper;
	@Inject
	private ObjectMapper objectMapper;

	private boolean configured;

	/**
	 * Called by the connector task when it starts, with the connector's properties.
	 */
	public synchronized void init(Map<String, String> connectorProperties) {
		if (!configured) {
			pluginConfig.updateConfiguration(connectorProperties);
			configured = true;
		}
	}

	/**
	 * @return the record to publish, or null when the document carries no event reference or its
	 *         event belongs to another environment
	 */
	public Map<String, Object> handle(DocumentEvent event) throws IOException {
		JsonNode document = objectMapper.readTree(event.content());
		if (!document.hasNonNull("eventsRef")) {
			return null;
		}
		ICBKCEventMetadata metadata = eventHelper.getMetadataForDocument(document);
		if (!eventHelper.isSameSharedEnvKey(metadata)) {
			return null;
		}
		ConnectHeaders headers = new ConnectHeaders();
		eventHelper.populateHeadersFromMap(headers, objectMapper.convertValue(metadata.getForwardHeadersNode(),
				new TypeReference<Map<String, String>>() { }));
		Map<String, String> headerValues = new LinkedHashMap<>();
		for (Header header : headers) {
			headerValues.put(header.key(), String.valueOf(header.value()));
		}
		IResourceMessageDTO message = metadata.getResourceMessageDTO(String.valueOf(event.cas()));
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("key", event.key());
		record.put("headers", headerValues);
		record.put("value", message);
		return record;
	}
}
