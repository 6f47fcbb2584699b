/*
 * JsonPathException subtype for the mandatory-attributes step, forwarding message and optional
 * root cause unchanged.
 */
package com.mellano.msbase.resource.filter.response.exceptions;

public class JsonPathMandatoryAttributesSetterException extends JsonPathException {

    public JsonPathMandatoryAttributesSetterException(String message, Throwable rootCause) {
        super(message, rootCause);
    }
}
