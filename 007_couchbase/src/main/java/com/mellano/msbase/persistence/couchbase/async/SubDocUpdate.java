/*
 * Immutable request to apply one SubDocData to a document. The document is identified either by a
 * complex key, from which the root key is derived, or by a root key alone. The optimistic locking
 * value is optional, and the shorter constructors leave it null.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;

public class SubDocUpdate {

	private final IComplexKey key;
	private final IKey rootKey;
	private final SubDocData data;
	private final String optimisticLockingValue;

	public SubDocUpdate(IComplexKey key, SubDocData data) {
		this(key, data, null);
	}
	
	public SubDocUpdate(IComplexKey key, SubDocData data, String optimisticLockingValue) {
		this.key = key;
		// The complex key must not be null, since its root key is read during construction.
		this.rootKey = key.getRootKey();
		this.data = data;
		this.optimisticLockingValue = optimisticLockingValue;
	}

	public SubDocUpdate(IKey rootKey, SubDocData data) {
		this(rootKey, data, null);
	}
	
	public SubDocUpdate(IKey rootKey, SubDocData data, String optimisticLockingValue) {
		this.key = null;
		this.rootKey = rootKey;
		this.data = data;
		this.optimisticLockingValue = optimisticLockingValue;
	}

	public IComplexKey getKey() {
		return key;
	}

	public IKey getRootKey() {
		return rootKey;
	}

	public SubDocData getData() {
		return data;
	}

	public String getOptimisticLockingValue() {
		return optimisticLockingValue;
	}

	/**
	 * Uses the complex key's string when present and otherwise the root key's, so an update built
	 * with only a root key still yields a key.
	 */
	public String getKeyString() {
		return (key != null) ? key.getKeyString() : rootKey.getKeyString();
	}
}
