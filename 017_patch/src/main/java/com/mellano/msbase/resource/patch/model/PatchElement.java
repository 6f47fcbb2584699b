package com.mellano.msbase.resource.patch.model;

/**
 * One JSON Patch operation: op ("add", "replace" or "remove"), path ("/field/index") and value.
 * Read by Jackson from a PATCH body and written back as JSON.
 */
public class PatchElement {

	private String op;
	private String path;
	private Object value;

	public String getOp() {
		return op;
	}

	public void setOp(String op) {
		this.op = op;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "PatchElement(op=" + op + ", path=" + path + ", value=" + value + ")";
	}
}
