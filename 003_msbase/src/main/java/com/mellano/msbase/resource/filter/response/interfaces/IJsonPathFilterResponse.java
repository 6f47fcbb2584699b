/*
 * Filters a response by a json path; the controller advice calls it and handles JsonPathException.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import com.mellano.msbase.resource.filter.response.exceptions.JsonPathException;

public interface IJsonPathFilterResponse {

    Object filterResponse(String jsonPath, Object response) throws JsonPathException;

}
