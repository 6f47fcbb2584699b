package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.java.json.JsonObject;

import java.util.Collection;
import java.util.List;

/**
 * The batch read contract used by both GetAsyncOperation and GetReactiveOperation.
 */
public interface IGetBatchOperation {

	/**
	 * Retrieves the documents with the provided document ids.
	 *
	 * @param rootDocKeys   the root doc ids
	 * @param executeWrapper the wrapper used for execution purposes
	 * @return a list of {@link JsonObject}s representing the found documents
	 */
	List<JsonObject> executeBatch(Collection<String> rootDocKeys, ExecuteWrapper executeWrapper);

	/**
	 * Converts the JSON returned by executeBatch into DTOs of objectType.
	 */
	List<? extends IBaseCouchbaseDTO> transformJsonToDto(Collection<JsonObject> jsonDocs,
			Class<? extends IBaseCouchbaseDTO> objectType);
}
