package com.mellano.msbase.persistence.couchbase;

import java.util.HashMap;
import java.util.Map;

/**
 * Couchbase operations whose calls are logged, bound from
 * {@code backing-services-operations.couchbase.operations[<operation>]=true}.
 */
public class CouchbaseMonitoringOperations {

	private Map<String, String> operations = new HashMap<>();

	public Map<String, String> getOperations() {
		return operations;
	}

	public void setOperations(Map<String, String> operations) {
		this.operations = operations;
	}
}
