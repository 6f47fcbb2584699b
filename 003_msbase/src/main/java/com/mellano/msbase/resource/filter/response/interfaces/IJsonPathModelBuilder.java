/*
 * Contract that builds the model from a JsonPathContext; reflection and field lookup failures are
 * declared as checked exceptions.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;

import java.lang.reflect.InvocationTargetException;

public interface IJsonPathModelBuilder {

    void buildModel(JsonPathContext jsonPathContext) throws NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchFieldException;

}
