/*
 * JsonPathException subtype for the model-building step, forwarding message and optional cause.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathModelBuilderException extends JsonPathException {

    public JsonPathModelBuilderException(String message, Throwable rootCause) {
        super(message, rootCause);
    }

}
