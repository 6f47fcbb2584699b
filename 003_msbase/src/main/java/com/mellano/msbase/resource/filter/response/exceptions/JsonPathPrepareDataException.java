/*
 * JsonPathException subtype; message and any non-null cause are stored by the base class.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathPrepareDataException extends JsonPathException {

    public JsonPathPrepareDataException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}
