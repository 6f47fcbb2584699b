/*
 * Holds what is known about a root document. The key path map and deserialization type are fixed
 * at construction. The events-reference, headers and security-token flags and the events array are
 * set afterwards through setters.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.couchbase.client.java.json.JsonArray;

import java.util.Map;

public class RootDocInfo {

	private final Map<String, String> keyPathMap;
	private final String deserializationType;
	private boolean hasEventsRef;
	private boolean hasKafkaHeaders;
	private boolean hasSecurityToken;
	private JsonArray events;

	/**
	 * Shared sentinel with a null map and a null type; because its flags and events have setters,
	 * a write to it is seen by every user.
	 */
	public static final RootDocInfo MISSING = new RootDocInfo(null, null);

	public RootDocInfo(Map<String, String> keyPathMap, String deserializationType) {
		this.keyPathMap = keyPathMap;
		this.deserializationType = deserializationType;
	}

	public Map<String, String> getKeyPathMap() {
		return keyPathMap;
	}

	public String getDeserializationType() {
		return deserializationType;
	}

	public boolean hasEventsRef() {
		return hasEventsRef;
	}

	public void setHasEventsRef(boolean hasEventsRef) {
		this.hasEventsRef = hasEventsRef;
	}

	public boolean hasKafkaHeaders() {
		return hasKafkaHeaders;
	}

	public void setHasKafkaHeaders(boolean hasKafkaHeaders) {
		this.hasKafkaHeaders = hasKafkaHeaders;
	}

	public boolean hasSecurityToken() {
		return hasSecurityToken;
	}

	public void setHasSecurityToken(boolean hasSecurityToken) {
		this.hasSecurityToken = hasSecurityToken;
	}

	public JsonArray getEvents() {
		return events;
	}

	public void setEvents(JsonArray events) {
		this.events = events;
	}

}
