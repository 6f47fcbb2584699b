/*
 * Contract that parses the response in a JsonPathContext and lists values or paths for a json
 * path.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;

import java.util.List;

public interface IJsonParser {

    void parse(JsonPathContext jsonPathContext);

    List<Object> buildValues(JsonPathContext jsonPathContext, String jsonPath);

    List<String> buildPaths(JsonPathContext jsonPathContext, String jsonPath);

}
