package com.mellano.msbase.resource.patch.util;

import com.mellano.msbase.resource.patch.exception.ResourcePatchException;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.TypeMismatchException;
import org.springframework.util.ClassUtils;

/**
 * Reflection helpers for calculating and applying patches.
 */
public class PatchUtil {

	/**
	 * A field takes part in a patch only when it is an instance field with a bean setter.
	 */
	public boolean isSetterMethodAvailable(Field field, Class<?> clazz) {
		if (Modifier.isStatic(field.getModifiers())) {
			return false;
		}
		PropertyDescriptor descriptor = BeanUtils.getPropertyDescriptor(clazz, field.getName());
		return descriptor != null && descriptor.getWriteMethod() != null;
	}

	/**
	 * Leaf values, compared whole and never walked field by field: primitives, their wrappers,
	 * String, enums, and the JDK's comparable value types (numbers, char sequences, dates,
	 * java.time values, UUID).
	 */
	public boolean isPrimitiveOrPrimitiveWrapperOrString(Class<?> clazz) {
		if (ClassUtils.isPrimitiveOrWrapper(clazz) || String.class.equals(clazz) || Enum.class.isAssignableFrom(clazz)) {
			return true;
		}
		return Comparable.class.isAssignableFrom(clazz)
				&& (Number.class.isAssignableFrom(clazz) || CharSequence.class.isAssignableFrom(clazz)
						|| Date.class.isAssignableFrom(clazz) || UUID.class.equals(clazz)
						|| clazz.getName().startsWith("java.time."));
	}

	public boolean isArrayOrCollection(Class<?> clazz) {
		return clazz.isArray() || Collection.class.isAssignableFrom(clazz);
	}

	/**
	 * The elements of an array (primitive or not) as a list of objects.
	 */
	public List<Object> arrayAsObjectList(Object primitiveArray) {
		int length = Array.getLength(primitiveArray);
		List<Object> list = new ArrayList<>(length);
		for (int i = 0; i < length; i++) {
			list.add(Array.get(primitiveArray, i));
		}
		return list;
	}

	/**
	 * Converts a value read from JSON to the type of the field it goes to (for example an Integer
	 * to a Long, or a String to an enum constant). Values of other types are returned as they are.
	 */
	public static Object getValue(Class<?> targetType, Object value) {
		if (value == null || ClassUtils.isAssignableValue(targetType, value)
				|| !BeanUtils.isSimpleValueType(ClassUtils.resolvePrimitiveIfNecessary(targetType))) {
			return value;
		}
		try {
			return new SimpleTypeConverter().convertIfNecessary(value, targetType);
		} catch (TypeMismatchException e) {
			throw new ResourcePatchException("Value '" + value + "' cannot be converted to " + targetType.getName(), e);
		}
	}
}
