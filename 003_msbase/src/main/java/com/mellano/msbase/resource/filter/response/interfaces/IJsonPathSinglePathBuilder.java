/*
 * Contract that handles one json path against a JsonPathContext, returning nothing and declaring
 * reflective checked exceptions.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;

import java.lang.reflect.InvocationTargetException;

public interface IJsonPathSinglePathBuilder {

    void handlePath(JsonPathContext jsonPathContext, String jsonPath) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException, NoSuchFieldException;
}
