package com.mellano.msbase.resource.filter.response.utils.interfaces;

import java.lang.reflect.InvocationTargetException;

/**
 * Helpers for turning requested and resolved JSON paths into the notation the filter walks, and
 * for the element types of List properties.
 */
public interface IJsonPathUtils {

	/**
	 * A comma list of attribute names in bracket notation: "a,b" gives "['a','b']".
	 */
	String commaSeparatedStringToArray(String commaSeparated);

	/**
	 * True for an index or slice expression such as "[1]", not for bracket names such as "['a']".
	 */
	boolean isArrayExpression(String jsonPath);

	/**
	 * A resolved path in dot notation: "$['a']['b'][0]['c']" gives "$.a.b[0].c"; on an array
	 * response "$[1]['a']" gives "$.[1].a".
	 */
	String normalizeJsonPath(String path, boolean isArray);

	/**
	 * A bracket list of attribute names as a comma list: "['a','b']" gives "a,b".
	 */
	String normalizeAttributesJsonPath(String attributesPath);

	/**
	 * The element type of the List property of the model.
	 */
	Class<?> getArrayClass(Object model, String property) throws NoSuchFieldException;

	/**
	 * A new, empty element of the type of the List property of the model.
	 */
	Object getArrayElement(Object model, String property) throws NoSuchFieldException, InstantiationException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException;

}
