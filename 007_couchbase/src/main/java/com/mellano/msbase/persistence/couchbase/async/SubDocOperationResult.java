package com.mellano.msbase.persistence.couchbase.async;

import java.util.Map;

/**
 * Result of one sub-document operation on a root document.
 *
 * @param <T> the SDK result (lookup or mutation)
 */
public class SubDocOperationResult<T> {

	private String id;

	private T operationResult;

	// Sub-document path to the index of its spec in the operation
	private Map<String, Integer> operationMapper;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public T getOperationResult() {
		return operationResult;
	}

	public void setOperationResult(T operationResult) {
		this.operationResult = operationResult;
	}

	public Map<String, Integer> getOperationMapper() {
		return operationMapper;
	}

	public void setOperationMapper(Map<String, Integer> operationMapper) {
		this.operationMapper = operationMapper;
	}
}
