/*
 * Contract that creates an instance of a given class, reporting reflective failures as checked
 * exceptions.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import java.lang.reflect.InvocationTargetException;

public interface IJsonPathInstantiator {

    Object newInstance(Class<?> cls) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException;

}
