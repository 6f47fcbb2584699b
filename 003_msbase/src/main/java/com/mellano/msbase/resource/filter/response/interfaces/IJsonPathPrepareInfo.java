/*
 * Contract that prepares a JsonPathContext in place, returning nothing and declaring no checked
 * exceptions.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;

public interface IJsonPathPrepareInfo {

    void prepare(JsonPathContext jsonPathContext);

}
