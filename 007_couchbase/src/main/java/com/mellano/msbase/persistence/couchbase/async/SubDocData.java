/*
 * Describes one sub-document change: a JSON path, a value, and an operation. The operation is
 * either an array operation or a plain SubDocOperation, depending on which constructor built it.
 * The other operation field stays null until a setter fills it.
 */
package com.mellano.msbase.persistence.couchbase.async;

public class SubDocData {

	private ArraySubDocOperation arraySubDocOperation;

	private SubDocOperation subDocOperation;

	private String jsonPath;
	private Object value;

	public SubDocData(ArraySubDocOperation arraySubDocOperation, String jsonPath, Object value) {
		this.arraySubDocOperation = arraySubDocOperation;
		this.jsonPath = jsonPath;
		this.value = value;
	}

	public SubDocData(SubDocOperation subDocOperation, String jsonPath, Object value) {
		this.subDocOperation = subDocOperation;
		this.jsonPath = jsonPath;
		this.value = value;
	}

	public ArraySubDocOperation getArraySubDocOperation() {
		return arraySubDocOperation;
	}

	public void setArraySubDocOperation(ArraySubDocOperation arraySubDocOperation) {
		this.arraySubDocOperation = arraySubDocOperation;
	}

	public SubDocOperation getSubDocOperation() {
		return subDocOperation;
	}

	public void setSubDocOperation(SubDocOperation subDocOperation) {
		this.subDocOperation = subDocOperation;
	}

	public String getJsonPath() {
		return jsonPath;
	}

	public void setJsonPath(String jsonPath) {
		this.jsonPath = jsonPath;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * Builds a new instance with a new path and value and both operation fields copied, leaving
	 * this one unchanged. The array operation is assigned directly because the constructor used
	 * accepts only the plain operation.
	 */
	public SubDocData adjust(String jsonPath, Object value) {
		SubDocData adjusted = new SubDocData(subDocOperation, jsonPath, value);
		adjusted.arraySubDocOperation = this.arraySubDocOperation;
		return adjusted;
	}
}
