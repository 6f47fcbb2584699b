/*
 * Contract for applying an array path to one list element against an initial model and returning
 * an object; reflective failures are declared as checked exceptions.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import java.lang.reflect.InvocationTargetException;

public interface IJsonPathArrayElementHandler {

    Object handleElement(Object listElement,
                         String arrayPath,
                         boolean isArrayPathLast,
                         Object initialModel)
            throws InvocationTargetException, IllegalAccessException, NoSuchFieldException, InstantiationException, NoSuchMethodException;
}
