/*
 * Turns Couchbase JSON documents into DTO instances with Jackson. It copies each document's CAS
 * into the DTO's optimistic locking value, then into the DTO's descendants through the configured
 * IPopulateDescendantCas. The two public list methods loop over the documents and call the private
 * single-document transform. They collect each failure under its document id and throw one
 * CouchbaseAggregateException at the end, so one bad document does not stop the others from being
 * tried. The static helpers read the id, CAS and payload from a wrapper that holds the payload
 * either under "content" or as itself.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.IPopulateDescendantCas;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation.KeyPathMapperService;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonToDtoTransformer{

	private final ObjectMapper mapper;
	private final IPopulateDescendantCas populateDescendantCas;
	
	private final KeyPathMapperService keyPathMapperService = new KeyPathMapperService();
	
	public JsonToDtoTransformer(CouchbaseAsyncOperationFields configuration) {
		this.mapper = configuration.getMapper();
		IPopulateDescendantCas tmpPopulate = configuration.getPopulateDescendantCas();
		// Falls back to the reflection-based walker when the configuration supplies none, so
		// populate can be called without a null check.
		this.populateDescendantCas = tmpPopulate != null ? tmpPopulate : new LegacyDescendantCasImplementation();
	}

	/**
	 * Every document is read into the same objectType; a null result is dropped, not reported as a
	 * failure.
	 */
	public List<? extends IBaseCouchbaseDTO> transformJsonToDto(Collection<JsonObject> documents, Class<? extends IBaseCouchbaseDTO> objectType) {
		List<IBaseCouchbaseDTO> dtos = new ArrayList<>();
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
		for (JsonObject document : documents) {
			try {
				IBaseCouchbaseDTO dto = transformJsonToDto(document, objectType);
				if (dto != null)
					dtos.add(dto);
			}
			catch (Exception e) {
				failures.add(new CouchbaseAggregateException.Cause(getDocumentId(document), e));
			}
		}	
		// Any failure discards all DTOs built so far; for example, 3 documents with 1 failing
		// throws with one Cause and returns nothing.
		if (!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
		return dtos;
	}


	/**
	 * Each document's target class comes from the typeObjects entry whose getDocumentId equals the
	 * document's id; with duplicate ids, the last class put into the map wins.
	 */
	public List<? extends IBaseCouchbaseDTO> transformJsonToDto(Collection<JsonObject> documents, Collection<? extends IBaseCouchbaseDTO> typeObjects) {
		Map<String, Class<? extends IBaseCouchbaseDTO>> objectTypeMap = new HashMap<>();
		for (IBaseCouchbaseDTO typeDto : typeObjects) {
			objectTypeMap.put(typeDto.getDocumentId(), typeDto.getClass());
		}
		List<IBaseCouchbaseDTO> dtos = new ArrayList<>();
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
		for (JsonObject document : documents) {
			String docId = getDocumentId(document);
			try {
				if (objectTypeMap.containsKey(docId)) {
					IBaseCouchbaseDTO dto = transformJsonToDto(document, objectTypeMap.get(docId));
					if (dto != null)
						dtos.add(dto);
				}
				else {
					// A document with no matching type object is recorded as a failure under its
					// id rather than silently skipped.
					throw new RuntimeException("Document type not available.");
				}
			}
			catch (Exception e) {
				failures.add(new CouchbaseAggregateException.Cause(docId, e));
			}
		}	
		if (!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
		
		return dtos;
	}

	@SuppressWarnings("unchecked")
	private IBaseCouchbaseDTO transformJsonToDto(JsonObject jsonObject, Class<? extends IBaseCouchbaseDTO> objectType) throws IOException {
		JsonObject content = getContent(jsonObject);
		if(jsonObject == null)
			return null;
		// CAS is read from the wrapper, not from the content, and 0 is treated as absent, which
		// gives a null locking value.
		long cas = getCas(jsonObject);
		removeFromJsonObject("cas", content);
		
		//should remove the key path map if needed
		keyPathMapperService.removeKeyPathMapIfNecessary(content, objectType);		
		
		// Serializing to a string lets Jackson build objectType from the Couchbase JsonObject.
		IBaseCouchbaseDTO dto = mapper.readValue(content.toString(), objectType);
		dto.setOptimisticLockingValue(cas == 0 ? null : Long.toString(cas));
		// Must run after the root's locking value is set, because the descendants copy it from the
		// root.
		populateDescendantCas.populate(dto);
		return dto;
	}
	
	/**
	 * "id" wins over "docId"; a null object, or one with neither key, yields an empty string,
	 * which then also serves as the failure id.
	 */
	public static String getDocumentId(JsonObject jsonObject) {
		if(jsonObject == null)
			return "";
		if(jsonObject.get("id") != null)
			return String.valueOf(jsonObject.get("id"));
		else if(jsonObject.get("docId") != null)
			return String.valueOf(jsonObject.get("docId"));
		return "";
	}
	
	/**
	 * Returns 0 when the key is missing, so a missing CAS looks the same as a zero one to the
	 * caller.
	 */
	public static long getCas(JsonObject obj) {
		if(!(obj.isEmpty()) && obj.containsKey("cas"))
			return obj.getLong("cas");
		return 0L;
	}
	
	private void removeFromJsonObject(String cas, JsonObject jsonObject) {
		jsonObject.removeKey(cas);
	}
	
	/**
	 * When "content" is present but is not an object, the ClassCastException is caught, a flag is
	 * set on CouchbaseAsyncOperationBase, and the whole wrapper is used as the content.
	 */
	static JsonObject getContent(JsonObject jsonObject) {
		if(jsonObject != null && jsonObject.get("content") != null) {
			try {
				return jsonObject.getObject("content");
			}
			catch(ClassCastException cce) {
				CouchbaseAsyncOperationBase.setClassCastExceptionThrown(true);
				return jsonObject;
			}
		}
		return jsonObject;
	}
	
}
