package com.mellano.msbase.persistence.couchbase.dataconsistency.dto;

import java.util.List;

/**
 * Thrown when the events of some documents could not be deleted or updated.
 */
public class ResourceMessageAggregatedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final List<String> failedKeys;

	public ResourceMessageAggregatedException(List<String> failedKeys) {
		super("Events of the documents " + failedKeys + " could not be processed");
		this.failedKeys = failedKeys;
	}

	public List<String> getFailedKeys() {
		return failedKeys;
	}
}
