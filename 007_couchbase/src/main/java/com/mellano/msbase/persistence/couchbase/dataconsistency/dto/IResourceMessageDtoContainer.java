/*
 * Couchbase DTO that groups a list of raw resource messages with the type used to deserialize
 * them.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IResourceMessageDtoContainer extends IBaseCouchbaseDTO {

	List<IResourceMessageRawDTO> getEvents();

	void setEvents(List<IResourceMessageRawDTO> events);

	String getDeserializationType();

	void setDeserializationType(String deserializationType);
	
	/**
	 * The default returns a fresh empty map on each call. An implementation must override both
	 * header methods to keep headers.
	 */
	default Map<String, Object> getKafkaHeaders() { return new HashMap<String, Object>(); };
	
	/**
	 * The default discards the given map, so headers set through it are lost.
	 */
	default void setKafkaHeaders(Map<String, Object> headers) {};
	
	

}
