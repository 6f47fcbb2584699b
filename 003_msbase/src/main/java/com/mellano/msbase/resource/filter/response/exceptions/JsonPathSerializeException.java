/*
 * JsonPathException subtype forwarding its message and optional root cause to the base
 * constructor.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathSerializeException extends JsonPathException {

    public JsonPathSerializeException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}
