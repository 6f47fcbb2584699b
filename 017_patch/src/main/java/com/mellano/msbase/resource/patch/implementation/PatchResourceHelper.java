/*
 * Finds a named field declared on an object's class or any superclass, turning lookup failures
 * into ResourcePatchException. Maps and lists have no such fields, so getOptionalField returns
 * null for them; otherwise the search climbs superclasses until Object.
 */
package com.mellano.msbase.resource.patch.implementation;

import com.mellano.msbase.resource.patch.exception.ResourcePatchException;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

public class PatchResourceHelper {
	public static Field getOptionalField(final Object resource, final String name) {
		if ((resource instanceof Map) || (resource instanceof List)) {
			return null;
		}
		final Field field = PatchResourceHelper.getField(resource, name);
		return field;
	}


	public static Field getField(final Object resource, final String name) {
		try {
			return getField(resource.getClass(), name);
		} catch (NoSuchFieldException | SecurityException e) {
			throw new ResourcePatchException(e);
		}
	}


	public static Field getField( final Class<?> cls, final String name)
			throws NoSuchFieldException, SecurityException {

		// Reaching Object ends the climb, since its superclass is null and recursing further would
		// fail.
		if (cls == Object.class) {
			throw new NoSuchFieldException(name);
		}

		try {
			return cls.getDeclaredField(name);
		} catch (final NoSuchFieldException e) {
			return getField(cls.getSuperclass(), name);
		}
	}
}
