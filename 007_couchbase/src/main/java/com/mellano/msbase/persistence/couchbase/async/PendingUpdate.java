/*
 * Immutable holder that pairs a full document path and the value to write there with the
 * SubDocUpdate it came from.
 */
package com.mellano.msbase.persistence.couchbase.async;

public class PendingUpdate {

	private final String fullPath;
	private final Object couchbaseValue;
	private final SubDocUpdate update;

	public PendingUpdate(String fullPath, Object couchbaseValue, SubDocUpdate update) {
		this.fullPath = fullPath;
		this.couchbaseValue = couchbaseValue;
		this.update = update;
	}

	public String getFullPath() {
		return fullPath;
	}

	public Object getCouchbaseValue() {
		return couchbaseValue;
	}

	public SubDocUpdate getUpdate() {
		return update;
	}
}
