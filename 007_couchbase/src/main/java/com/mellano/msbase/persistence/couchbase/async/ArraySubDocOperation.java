/*
 * Enumerates the kinds of array sub-document operation, each paired with a text label, and maps
 * incoming text to a constant by a case-insensitive label match, falling back to APPEND.
 */
package com.mellano.msbase.persistence.couchbase.async;

import java.util.Arrays;

import org.springframework.util.StringUtils;

public enum ArraySubDocOperation {

    NONE("none"),
    APPEND("Append"),
    UNIQUE("Unique"),
    PREPEND("Prepend"),
    INSERT("Insert"),
    UPSERT("Upsert"),
    REMOVE("Remove"),
    CREATE_PUSH("CreatePush");

    private String subDucOperation;

    ArraySubDocOperation(String subDucOperation) {
        this.subDucOperation = subDucOperation;
    }

    public String getSubDocOperation() {
        return subDucOperation;
    }

    /**
     * Null or empty text yields APPEND, as does text that matches no label; e.g. "unique" or
     * "UNIQUE" both give UNIQUE, and "none" gives NONE rather than the fallback.
     */
    public static ArraySubDocOperation fromText(String jobDefinitionAction) {
        if (StringUtils.isEmpty(jobDefinitionAction))
            return ArraySubDocOperation.APPEND;

        return Arrays.stream(ArraySubDocOperation.values())
                .filter(e -> jobDefinitionAction.equalsIgnoreCase(e.getSubDocOperation()))
                .findAny()
                .orElse(ArraySubDocOperation.APPEND);
    }
}
