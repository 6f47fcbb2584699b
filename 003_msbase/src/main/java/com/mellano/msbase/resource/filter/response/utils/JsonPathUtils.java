/*
 * Rewrites JSON paths between bracket and dot notation, and reads the element type of a List
 * property by reflection so that an empty element can be created. The path helpers are string work
 * on their single argument. getArrayElement relies on getArrayClass, which looks the field up on
 * the model's class and then its superclasses.
 */
package com.mellano.msbase.resource.filter.response.utils;

import com.mellano.msbase.resource.filter.response.utils.interfaces.IJsonPathUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class JsonPathUtils implements IJsonPathUtils {

	/**
	 * Matches one bracketed quoted name such as ['a'] and captures the text between the quotes; a
	 * name that itself holds a quote does not match.
	 */
	private static final Pattern BRACKET_NAME = Pattern.compile("\\['([^']*)'\\]");

	@Override
	public String commaSeparatedStringToArray(String commaSeparated) {
		// Each name is trimmed and quoted, so " a , b" gives "['a','b']"; an empty input gives
		// "['']" because split yields one empty string.
		return Arrays.stream(commaSeparated.split(","))
				.map(String::trim)
				.map(name -> "'" + name + "'")
				.collect(Collectors.joining(",", "[", "]"));
	}

	@Override
	public boolean isArrayExpression(String jsonPath) {
		// "[1]" and "[*]" count as array expressions; "['a']" starts with "['" and does not.
		return jsonPath.startsWith("[") && !jsonPath.startsWith("['");
	}

	@Override
	public String normalizeJsonPath(String path, boolean isArray) {
		Matcher matcher = BRACKET_NAME.matcher(path);
		// quoteReplacement keeps a '$' or '\' inside a name from being read as a group reference
		// in the replacement.
		String normalized = matcher.replaceAll(match -> Matcher.quoteReplacement("." + match.group(1)));
		// The root of an array response is indexed directly, "$[1]", which becomes "$.[1]".
		if (isArray && normalized.startsWith("$[")) {
			normalized = "$." + normalized.substring(1);
		}
		return normalized;
	}

	@Override
	public String normalizeAttributesJsonPath(String attributesPath) {
		String names = attributesPath.trim();
		if (names.startsWith("[") && names.endsWith("]")) {
			// Only one outer pair of brackets is stripped; quotes are then removed from each name,
			// so "['a', 'b']" gives "a,b".
			names = names.substring(1, names.length() - 1);
		}
		return Arrays.stream(names.split(","))
				.map(name -> name.trim().replace("'", ""))
				.collect(Collectors.joining(","));
	}

	@Override
	public Class<?> getArrayClass(Object model, String property) throws NoSuchFieldException {
		Type genericType = findField(model.getClass(), property).getGenericType();
		if (genericType instanceof ParameterizedType) {
			// For List<Item> the first type argument is Item; for List<List<Item>> it is the raw
			// List class.
			Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			if (elementType instanceof Class) {
				return (Class<?>) elementType;
			}
			if (elementType instanceof ParameterizedType) {
				return (Class<?>) ((ParameterizedType) elementType).getRawType();
			}
		}
		// A raw List gives no element type.
		return Object.class;
	}

	@Override
	public Object getArrayElement(Object model, String property) throws NoSuchFieldException,
			InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// Throws NoSuchMethodException when the element type has no no-argument constructor; for a
		// raw List it creates a plain Object.
		return getArrayClass(model, property).getDeclaredConstructor().newInstance();
	}

	/**
	 * Looks for the field on the class and then on its superclasses.
	 */
	private Field findField(Class<?> type, String name) throws NoSuchFieldException {
		// The nearest declaration wins, so a subclass field is found before a superclass field of
		// the same name.
		for (Class<?> current = type; current != null; current = current.getSuperclass()) {
			try {
				return current.getDeclaredField(name);
			} catch (NoSuchFieldException e) {
				// try the superclass
			}
		}
		throw new NoSuchFieldException(name + " in " + type.getName());
	}

}
