/*
 * Read access to an event's source, forwarded headers and context info, plus its conversion into a
 * resource message DTO for a CAS value.
 */
package com.mellano.msbase.persistence.couchbase.cbkc;

import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public interface ICBKCEventMetadata {

    JsonNode getSourceObject();

    JsonNode getForwardHeadersNode();

    Map<String, String> getContextInfo();

    IResourceMessageDTO getResourceMessageDTO(String casValue) throws JsonProcessingException;

}
