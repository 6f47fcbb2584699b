/*
 * Contract for keeping a map between element keys and JSON paths inside Couchbase documents,
 * adjusted alongside document creation, array updates, deletes, inserts and sub-document updates.
 * The update, delete and insert methods each take the current map and return the resulting map;
 * the insert variant can raise PathExistsException. Every default method throws
 * UnsupportedOperationException, so code that calls the sub-document or path helpers needs an
 * implementation that overrides them.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces;

import com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.SubDocData;
import com.mellano.msbase.persistence.couchbase.async.SubDocUpdate;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.core.error.subdoc.PathExistsException;
import com.couchbase.client.java.json.JsonObject;

import java.util.List;
import java.util.Map;

public interface IKeyPathMapperService {

	/**
	 * adds mapping for new couchbase document
	 */
	void addKeyPathMap(IBaseCouchbaseDTO dto, JsonObject jsonObject, boolean isHierarchicalMode);

	/**
	 * removes the existing keyPath mapping of the document when necessary
	 */
	void removeKeyPathMapIfNecessary(JsonObject jsonObject, Class<? extends Object> dtoClass);

	Map<String, String> updateKeyPathMapForUpdateOp(Map<String, String> keyPathMap, String attributeName,
													JsonObject jsonObject, List<JsonObject> jsonList, List<String> keys);

	Map<String, String> updateKeyPathMapForDeleteOp(Map<String, String> keyPathMap, String attributeName,
													List<String> list);

	Map<String, String> updateKeyPathMapForInsertOp(Map<String, String> keyPathMap, String attributeName,
													String elementKey, JsonObject jsonObject, String oldPath, String newPath,
													List<JsonObject> jsonList, List<String> keys,
													ArraySubDocOperation arraySubDocOperation) throws PathExistsException;

	/**
	 * Any implementation that does not override this fails at runtime when the sub-document path
	 * helpers are used.
	 */
	default List<SubDocData> getSubDocData(String path, Object couchbaseValue, SubDocUpdate update) {
		throw new UnsupportedOperationException();
	}

	default Map<String, String> updateKeyPathMapForSubDocUpdateOp(Map<String, String> keyPathMap, String path,
																  Object couchbaseValue, SubDocUpdate update, List<SubDocData> dtoField) {
		throw new UnsupportedOperationException();
	}

	default String getChildPath(String parentPath, String subPath) {
		throw new UnsupportedOperationException();
	}

	default String getParentPath(String path) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Resolves a key from a path in the given map; like the other defaults, it throws unless
	 * overridden.
	 */
	default String findKey(Map<String, String> keyPathMap, String path) {
		throw new UnsupportedOperationException();
	}

	default String getPathSuffix(String path, int indexPathSuffix) {
		throw new UnsupportedOperationException();
	}

}
