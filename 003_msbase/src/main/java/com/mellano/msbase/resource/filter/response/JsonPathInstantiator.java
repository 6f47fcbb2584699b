/*
 * Creates model objects through their no-argument constructor and, when the configuration asks for
 * an empty model, resets every property the constructor may have filled.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.beanutils.PropertyUtils;

public class JsonPathInstantiator implements IJsonPathInstantiator {

	@Inject
	private JsonPathConfiguration jsonPathConfiguration;

	private byte defaultByte;
	private short defaultShort;
	private int defaultInt;
	private long defaultLong;
	private float defaultFloat;
	private double defaultDouble;
	private boolean defaultBoolean;
	private char defaultChar;
	private final Map<Class<?>, Object> primitiveDefaults = new HashMap<>();

	public JsonPathInstantiator() {
		primitiveDefaults.put(byte.class, defaultByte);
		primitiveDefaults.put(short.class, defaultShort);
		primitiveDefaults.put(int.class, defaultInt);
		primitiveDefaults.put(long.class, defaultLong);
		primitiveDefaults.put(float.class, defaultFloat);
		primitiveDefaults.put(double.class, defaultDouble);
		primitiveDefaults.put(boolean.class, defaultBoolean);
		primitiveDefaults.put(char.class, defaultChar);
	}

	@Override
	public Object newInstance(Class<?> clazz)
			throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
		// Throws when the class has no accessible no-argument constructor; callers wrap these
		// reflection exceptions.
		Object object = clazz.getDeclaredConstructor().newInstance();
		if (!jsonPathConfiguration.isEmptyModelUponInstantiation()) {
			return object;
		}
		// describe returns a map of readable bean properties and includes "class" from getClass,
		// which is skipped below because it cannot be written.
		Map<String, Object> properties = PropertyUtils.describe(object);
		for (Map.Entry<String, Object> entry : properties.entrySet()) {
			String name = entry.getKey();
			Object value = entry.getValue();
			if (value == null || "class".equals(name)) {
				continue;
			}
			// Lists and maps are cleared in place rather than replaced, so the instance the
			// constructor created is kept. For example, an int property set to 5 becomes 0, and a
			// String "x" becomes null.
			if (value instanceof List) {
				((List<?>) value).clear();
			} else if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else {
				// primitive properties get their default value, all others are reset to null
				PropertyUtils.setProperty(object, name,
						primitiveDefaults.getOrDefault(PropertyUtils.getPropertyType(object, name), null));
			}
		}
		return object;
	}

}
