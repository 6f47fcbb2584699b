/*
 * Serializable raw message contract: a type, a date, source and destination JSON trees, a message
 * id, string headers and a cbkc value.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.util.Map;

public interface IResourceMessageRawDTO extends Serializable {

	String getType();

	void setType(String type);

	/**
	 * The date is a primitive long, so it cannot be null and reads as 0 when unset.
	 */
	long getDate();

	void setDate(long date);

	JsonNode getSource();

	void setSource(JsonNode source);

	JsonNode getDestination();

	void setDestination(JsonNode destination);

	String getMessageId();

	void setMessageId(String messageId);
	
	Map<String,String> getHeaders();
	
	void setHeaders(Map<String,String> headers);

	String getCbkc();

	void setCbkc(String cbkc);
}
