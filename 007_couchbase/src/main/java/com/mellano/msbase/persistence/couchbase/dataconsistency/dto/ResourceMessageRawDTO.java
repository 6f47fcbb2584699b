/*
 * Holds one entry of a document's events array, with source and destination left as Jackson
 * JsonNode trees so that they can be converted once the target class is known. Event fields this
 * class does not declare are ignored.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * One event as it is stored in a document's "events" array, with source and destination still
 * as JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceMessageRawDTO implements IResourceMessageRawDTO {

	private static final long serialVersionUID = 1L;

	private String type;
	/**
	 * A primitive long: an event stored without a date reads as 0.
	 */
	private long date;
	/**
	 * transient excludes both JsonNode fields from Java serialization, so a serialized copy loses
	 * source and destination, while Jackson can still fill and read them through the setters and
	 * getters.
	 */
	private transient JsonNode source;
	private transient JsonNode destination;
	private String messageId;
	/**
	 * Header values are Strings and are kept exactly as parsed; the getter returns this map, not a
	 * copy.
	 */
	private Map<String, String> headers;
	private String cbkc;

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public long getDate() {
		return date;
	}

	@Override
	public void setDate(long date) {
		this.date = date;
	}

	@Override
	public JsonNode getSource() {
		return source;
	}

	@Override
	public void setSource(JsonNode source) {
		this.source = source;
	}

	@Override
	public JsonNode getDestination() {
		return destination;
	}

	@Override
	public void setDestination(JsonNode destination) {
		this.destination = destination;
	}

	@Override
	public String getMessageId() {
		return messageId;
	}

	@Override
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	@Override
	public Map<String, String> getHeaders() {
		return headers;
	}

	@Override
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public String getCbkc() {
		return cbkc;
	}

	@Override
	public void setCbkc(String cbkc) {
		this.cbkc = cbkc;
	}
}
