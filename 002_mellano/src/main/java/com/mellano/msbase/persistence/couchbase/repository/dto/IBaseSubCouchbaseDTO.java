/*
 * Couchbase DTO that also records its own id and its root id.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto;

public interface IBaseSubCouchbaseDTO extends IBaseCouchbaseDTO {
	String getId();
	void setId(String id);
	String getRootId();
	void setRootId(String rootId);
}
