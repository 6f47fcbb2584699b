/*
 * Unchecked exception holding a message and, when non-null, a root cause set through initCause.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathRuntimeException extends RuntimeException {

    public JsonPathRuntimeException (String message, Throwable rootCause) {
        super(message);
        if (rootCause != null)
            initCause(rootCause);
    }

}
