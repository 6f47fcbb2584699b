/*
 * Jackson reads a stored resource document into this object. Unknown properties are ignored, each
 * element of the events array is built as a ResourceMessageRawDTO behind the interface type, and
 * the JSON name kafka_headers maps to kafkaHeaders.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import com.mellano.msbase.persistence.couchbase.repository.dto.BaseCouchbaseDTO;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;
import java.util.Map;

/**
 * Reads the data-consistency part of a stored resource document: its events, its
 * deserialization type and its Kafka headers. Other fields of the document are skipped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceMessageDtoContainer extends BaseCouchbaseDTO implements IResourceMessageDtoContainer {

	/**
	 * JsonIgnore keeps documentId out of the document body in both directions, so after reading it
	 * stays null until a caller sets it.
	 */
	@JsonIgnore
	private String documentId;

	/**
	 * contentAs names the concrete class for each element, because the list's declared element
	 * type is an interface that Jackson could not instantiate.
	 */
	@JsonDeserialize(contentAs = ResourceMessageRawDTO.class)
	private List<IResourceMessageRawDTO> events;

	private String deserializationType;

	/**
	 * The JSON name kafka_headers is declared on the field, the getter and the setter alike, so
	 * reading and writing both use it.
	 */
	@JsonProperty("kafka_headers")
	private Map<String, Object> kafkaHeaders;

	@Override
	public String getDocumentId() {
		return documentId;
	}

	@Override
	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	@Override
	public List<IResourceMessageRawDTO> getEvents() {
		return events;
	}

	@Override
	public void setEvents(List<IResourceMessageRawDTO> events) {
		this.events = events;
	}

	@Override
	public String getDeserializationType() {
		return deserializationType;
	}

	@Override
	public void setDeserializationType(String deserializationType) {
		this.deserializationType = deserializationType;
	}

	@Override
	@JsonProperty("kafka_headers")
	public Map<String, Object> getKafkaHeaders() {
		return kafkaHeaders;
	}

	@Override
	@JsonProperty("kafka_headers")
	public void setKafkaHeaders(Map<String, Object> kafkaHeaders) {
		this.kafkaHeaders = kafkaHeaders;
	}
}
