/*
 * Checked base for the filtering errors; a root cause is attached only when non-null.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathException extends Exception {

    public JsonPathException(String message, Throwable rootCause) {
        super(message);
        if (rootCause != null)
            initCause(rootCause);
    }

}
