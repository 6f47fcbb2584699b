/*
 * JsonPathException subtype that forwards its message and optional cause unchanged.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathParseException extends JsonPathException {

    public JsonPathParseException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
}
