/*
 * Holds a previous version key and the resource headers as a string-to-string map.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto;

import java.util.Map;

public interface IResourceEventInfoDTO {

	String getPreviousVersionKey();
	void setPreviousVersionKey(String keyNewObject);
	Map<String, String> getResourceHeaders();
	void setResourceHeaders(Map<String, String> headers);
}
