/*
 * Names the sub-document operations, each with a display text that fromText matches
 * case-insensitively.
 */
package com.mellano.msbase.persistence.couchbase.async;

import java.util.Arrays;

import org.springframework.util.StringUtils;

public enum SubDocOperation {
	NONE("none"),
	INSERT("Insert"),
	UPSERT("Upsert"),
	REPLACE("Replace"),
	REMOVE("Remove");

	private String subDucOperation;


	private SubDocOperation(String subDucOperation) {
		this.subDucOperation = subDucOperation;
	}

	public String getSubDocOperation() {
		return subDucOperation;
	}

	/**
	 * Null, empty or unmatched text yields NONE; for example, "upsert" gives UPSERT and "patch"
	 * gives NONE.
	 */
	public static SubDocOperation fromText(String jobDefinitionAction) {
		if (StringUtils.isEmpty(jobDefinitionAction)) {
			return NONE;
		}
		return Arrays.stream(SubDocOperation.values()).
				filter(e -> jobDefinitionAction.equalsIgnoreCase(e.getSubDocOperation())).
				findAny().
				orElse(NONE);

	}
}
