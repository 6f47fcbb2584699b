/*
 * Contract deciding from a json path and response whether to return the full resource.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

public interface IJsonPathInputChecker {

    boolean shouldReturnFullResource(String jsonPath, Object response);

}
