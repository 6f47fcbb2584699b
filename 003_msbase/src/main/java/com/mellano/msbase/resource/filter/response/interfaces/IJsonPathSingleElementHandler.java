/*
 * Contract for applying a non-array path to one element against an initial model and returning an
 * object; reflective failures are checked.
 */
package com.mellano.msbase.resource.filter.response.interfaces;

import java.lang.reflect.InvocationTargetException;

public interface IJsonPathSingleElementHandler {

    Object handleElement(Object listElement,
                         String nonArrayPath,
                         boolean isArrayPathLast,
                         Object initialModel)
            throws InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException;

}
