package com.mellano.msbase.idempotency.implementation.couchbase;

import com.mellano.msbase.repository.key.interfaces.IKey;

public class IdempotencyTTLKey implements IKey {
	
	@Override
	public String getEntityType() {
		return this.getClass().getName();
	}

	@Override
	public void setEntityType(String entityType) {
		// the default of this class is to use the class name as entity type.
	}

	@Override
	public String getSequence() {
		return null;
	}

	@Override
	public void setSequence(String sequence) {
		// sequences are not supported 
	}


	@Override
	public String getKeyString() {
		// nothing to return here
		return null;
	}

	@Override
	public void setKeyString(String keyString) {
		// key string not supported here
	}

	static final long serialVersionUID = 1L;
}
