/*
 * Wraps a changed document together with the DC event it references. The accessors read fields of
 * the DC event, returning null when a field is absent. getResourceMessageDTO deserializes the
 * document, and the event source if there is one, into the class named by deserializationType, and
 * packs them with the first reference's action and date into a ResourceMessageDTO.
 */
package com.mellano.msbase.persistence.couchbase.cbkc;

import com.mellano.msb.repository.interfaces.dataconsistency.IAbstractDTO;
import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ResourceMessageDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class EventReferenceCBKCEventMetadata implements ICBKCEventMetadata{

	
	private final ObjectMapper objectMapper;
	private final JsonNode documentEventJson;
	private final JsonNode dcEventJson;

	public EventReferenceCBKCEventMetadata(final ObjectMapper objectMapper,
			final JsonNode documentEventJson, final JsonNode dcEventJson) {
		this.objectMapper = objectMapper;
		this.documentEventJson = documentEventJson;
		this.dcEventJson = dcEventJson;
	}

	@Override
	public JsonNode getSourceObject() {
		return dcEventJson.get("source");
	}

	@Override
	public JsonNode getForwardHeadersNode() {
		return dcEventJson.get("forwardedHeaders");
	}

	@Override
	public Map<String, String> getContextInfo() {
		// A new map is built on every call; non-text values are converted with asText, so the
		// number 5 becomes "5". A missing contextInfo gives an empty map.
		final JsonNode node = dcEventJson.get("contextInfo");
		final Map<String, String> map = new HashMap<>();
		if(node != null) {
			node.fields().forEachRemaining(entry -> map.put(entry.getKey(), entry.getValue().asText()));
		}
		return map;
	}

	@Override
	public IResourceMessageDTO getResourceMessageDTO(final String casValue) throws JsonProcessingException {
		final JsonNode eventRefMetadata = documentEventJson.get("eventsRef").get(0);
		
		final ResourceMessageDTO dto = new ResourceMessageDTO();
		final String deserializationType = documentEventJson.get("deserializationType").asText();
		final Class<? extends IAbstractDTO<?>> dtoClass;
		try {
			// The class is loaded without running its initializers, through this class's loader,
			// and must implement IAbstractDTO, otherwise IllegalArgumentException is thrown before
			// any deserialization.
			final Class<?> loadedClass = Class.forName(deserializationType, false,
					EventReferenceCBKCEventMetadata.class.getClassLoader());
			if (!IAbstractDTO.class.isAssignableFrom(loadedClass)) {
				throw new IllegalArgumentException("deserializationType " + deserializationType
						+ " is not an " + IAbstractDTO.class.getName());
			}
			dtoClass = (Class<? extends IAbstractDTO<?>>) loadedClass;
		} catch (ClassNotFoundException e) {
			// The class named in deserializationType is not available here
			throw new RuntimeException(e);
		}
		// The whole document becomes the destination, and the source uses the same class.
		final  IAbstractDTO<?> destination = (IAbstractDTO<?>) objectMapper.treeToValue(documentEventJson, dtoClass);
		final JsonNode sourceObject = getSourceObject();
		final IAbstractDTO<?> source = sourceObject == null ? null : (IAbstractDTO<?>) objectMapper.treeToValue(sourceObject, dtoClass);
		final String type = eventRefMetadata.get("action").asText();
		final long date = eventRefMetadata.get("date").asLong();
		
		// The same CAS value fills both locking fields.
		dto.setMessageOptimisticLockingValue(casValue);
		dto.setOptimisticLockingValue(casValue);
		dto.setDeserializationType(deserializationType);
		dto.setDestination( destination );
		dto.setType(type);
		dto.setDate(date);
		dto.setSource(source);
		dto.setCbkc("true");
		dto.setMessageId("");
		
		return dto;
	}
}
