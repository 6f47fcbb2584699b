/*
 * JsonPathException subtype; message and optional root cause go straight to the base constructor.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathNoPathFoundException extends JsonPathException {
    public JsonPathNoPathFoundException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
}
