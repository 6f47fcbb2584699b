/*
 * Basic document operations on Couchbase DTOs: read by id and class, insert, update, upsert,
 * delete, and change the TTL of a document by its id.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

public interface IApplicationContextCouchbaseHelper {
	void setTtl(String documentId, int newTtl);

	IBaseCouchbaseDTO update(IBaseCouchbaseDTO document);
	IBaseCouchbaseDTO get(String documentId, Class<? extends IBaseCouchbaseDTO> dtoClass);
	IBaseCouchbaseDTO insert(IBaseCouchbaseDTO newDocument);
	void upsert(IBaseCouchbaseDTO event);
	void delete(IBaseCouchbaseDTO document);

}
