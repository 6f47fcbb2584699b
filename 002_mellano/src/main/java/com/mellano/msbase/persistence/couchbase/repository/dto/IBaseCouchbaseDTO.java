/*
 * Couchbase DTO that carries a document id as well as optimistic locking.
 */
package com.mellano.msbase.persistence.couchbase.repository.dto;

import com.mellano.msbase.repository.dto.IOptimisticLocking;

public interface IBaseCouchbaseDTO extends IOptimisticLocking {
	String getDocumentId();
	void setDocumentId(String documentId);
	
}
