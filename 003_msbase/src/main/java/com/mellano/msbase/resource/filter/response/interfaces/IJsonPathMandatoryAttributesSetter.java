/*
 * Contract whose populate step works on a JsonPathContext and may fail with reflective checked
 * exceptions.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;

import java.lang.reflect.InvocationTargetException;

public interface IJsonPathMandatoryAttributesSetter {

    void populate(JsonPathContext jsonPathContext) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException, InstantiationException;

}
