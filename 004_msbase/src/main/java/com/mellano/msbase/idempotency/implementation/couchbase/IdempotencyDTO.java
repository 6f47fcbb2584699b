/*
 * Couchbase document for one idempotency key holding the status string. Its document id and
 * optimistic locking value are marked @JsonIgnore, so Jackson does not write them as properties.
 */
package com.mellano.msbase.idempotency.implementation.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.fasterxml.jackson.annotation.JsonIgnore;

public class IdempotencyDTO implements IBaseCouchbaseDTO, IBaseDTO<IdempotencyTTLKey> {

	static final long serialVersionUID = 1L;
	/**
	 * One key object is shared by all instances; setKey ignores its argument, so getKey always
	 * returns this object.
	 */
	private static IdempotencyTTLKey ttlKey = new IdempotencyTTLKey();
	private String key;
	private String lock;
	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
		
	}

	@JsonIgnore
	public void setOptimisticLockingValue(String value) {
		this.lock = value;
	}

	@JsonIgnore
	public String getOptimisticLockingValue() {
		return this.lock;
	}

	@JsonIgnore
	public String getDocumentId() {
		return this.key;
	}

	@JsonIgnore
	public void setDocumentId(String documentId) {
		this.key = documentId;
		
	}
	
	@Override
	public IdempotencyTTLKey getKey() {
		return ttlKey;
	}

	@Override
	public void setKey(IdempotencyTTLKey key) {
		// nothing to do here.
	}

}
