/*
 * Converts patch input into PatchElement lists and turns map-shaped patch values back into typed
 * objects. A subset object becomes one "replace" element per non-null field that has a setter,
 * while operation objects of any class are read through their getOp, getPath and getValue methods.
 * mapAttributeValueToConcrete builds an instance of a target class from a key-value map: it
 * resolves each property's field, converts the value with getConcreteAtrributeValue, and sets it
 * through a Spring bean wrapper. Nested maps and lists recurse back into it, and Map targets go
 * through getConcreteMap. Reflection failures surface as ResourcePatchException.
 */
package com.mellano.msbase.resource.patch.implementation;

import com.mellano.msbase.resource.patch.exception.ResourcePatchException;
import com.mellano.msbase.resource.patch.interfaces.IMapPatchElement;
import com.mellano.msbase.resource.patch.model.PatchElement;
import com.mellano.msbase.resource.patch.util.PatchUtil;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.SimpleTypeConverter;

/**
 * Implementation of {@link IMapPatchElement} interface
 */
public class MapPatchElement implements IMapPatchElement {

	/** Constant PATCH_GET_OPERATION_METHOD . */
	public static final String PATCH_GET_OPERATION_METHOD = "getOp";
	/** Constant PATCH_GET_PATH_METHOD. */
	public static final String PATCH_GET_PATH_METHOD = "getPath";
	/** Constant PATCH_GET_VALUE_METHOD. */

	public static final String PATCH_GET_VALUE_METHOD = "getValue";

	/**
	 * Injected by the container; mapSubsetToPatchElement dereferences it for every field holding a
	 * non-null value, so an instance built without injection fails there.
	 */
	@Inject
	protected PatchUtil patchUtil;

	/**
	 * @see IMapPatchElement#mapSubsetToPatchElement(Object)
	 */
	@Override
	public List<PatchElement> mapSubsetToPatchElement(Object subsetInput) {
		// Null input yields this empty list rather than null.
		List<PatchElement> patchElements = new ArrayList<>();
		if (subsetInput != null) {
			// Only fields declared on the runtime class itself are read, so inherited fields never
			// produce elements; setAccessible lets private fields be read.
			for (Field field : subsetInput.getClass().getDeclaredFields()) {
				field.setAccessible(true);
				Object inputValue = null;
				try {
					inputValue = field.get(subsetInput);
				} catch (IllegalArgumentException | IllegalAccessException e) {
					throw new ResourcePatchException(e);
				}
				// A null field produces no element, so a subset cannot express setting a property
				// to null, and the field also needs a setter as judged by PatchUtil. For example a
				// non-null field named total gives op "replace", path "/total" and the field's
				// value.
				if (inputValue != null && patchUtil.isSetterMethodAvailable(field, subsetInput.getClass())) {
					PatchElement patchElement = new PatchElement();
					patchElement.setOp("replace");
					patchElement.setPath("/" + field.getName());
					patchElement.setValue(inputValue);
					patchElements.add(patchElement);
				}
			}
		}
		return patchElements;
	}

	/**
	 * @see IMapPatchElement#mapPatchElement(List)
	 */
	@Override
	public List<PatchElement> mapPatchElement(List<? extends Object> elements) {
		List<PatchElement> patchElements = new ArrayList<>();
		// Null or empty input returns an empty list. Each element may be of any class that has
		// public no-argument getOp, getPath and getValue methods; getMethod finds public ones
		// only, inherited ones included.
		if (elements != null && !elements.isEmpty()) {
			for (Object element : elements) {
				PatchElement patchElement = new PatchElement();
				try {
					Method m = element.getClass().getMethod(PATCH_GET_OPERATION_METHOD);
					// The operation is taken via toString, so a String or an enum constant both
					// work; the path result must be a String or the cast fails.
					patchElement.setOp(m.invoke(element).toString());
					m = element.getClass().getMethod(PATCH_GET_PATH_METHOD);
					patchElement.setPath((String) m.invoke(element));
					m = element.getClass().getMethod(PATCH_GET_VALUE_METHOD);
					patchElement.setValue(m.invoke(element));
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException
						| IllegalArgumentException | InvocationTargetException e) {
					// Missing accessors and exceptions thrown inside them are wrapped in
					// ResourcePatchException, which aborts the whole mapping.
					throw new ResourcePatchException(e);
				}
				patchElements.add(patchElement);
			}
		}
		return patchElements;
	}

	/**
	 * @see IMapPatchElement#mapAttributeValueToConcrete(Class<?>,Map<String,
	 *      Object>)
	 */

	@Override
	public Object mapAttributeValueToConcrete(Class<?> concreteClass, Map<String, Object> attributeValueAsLinkedHashMap) {
		Object concreteObject = null;
		// If either argument is null the method returns null without building anything.
		if (concreteClass != null && attributeValueAsLinkedHashMap != null) {
			try {
				// Map targets are handled separately because they are filled with entries rather
				// than through property setters.
				if (Map.class.isAssignableFrom(concreteClass)) {
					return getConcreteMap(concreteClass, attributeValueAsLinkedHashMap);
				}
				// Requires an accessible no-argument constructor; otherwise the reflective
				// exception is wrapped.
				concreteObject = concreteClass.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new ResourcePatchException(e);
			}
			Set<Entry<String, Object>> entrySet = attributeValueAsLinkedHashMap.entrySet();
			for (Entry<String, Object> entry : entrySet) {
				String key = entry.getKey();
				Object value = entry.getValue();
				try {
					// The field lookup supplies the generic type information that drives
					// conversion, and a key it cannot resolve ends in NoSuchFieldException,
					// reported as an invalid property name. The converted value is then set
					// through a fresh bean wrapper, so the property must be writable.
					Field f = PatchResourceHelper.getField(concreteClass, key);
					value = getConcreteAtrributeValue(f, value);
					new BeanWrapperImpl(concreteObject).setPropertyValue(key, value);
				} catch (NoSuchFieldException e) {
					throw new ResourcePatchException("Invalid property name \"" + key + "\"");
				}
			}
		}

		return concreteObject;
	}

	private Map<String, Object> getConcreteMap(Class<?> concreteClass,
			Map<String, Object> attributeValueAsLinkedHashMap) {
		// The value type comes only from the generic superclass, so it applies to a subclass
		// declared as extending HashMap<String, Address>, where argument index 1 gives Address.
		// For the Map interface itself the generic superclass is null and the input is copied into
		// a plain LinkedHashMap, not an instance of concreteClass.
		if (concreteClass.getGenericSuperclass() instanceof ParameterizedType) {
			ParameterizedType type = (ParameterizedType) concreteClass.getGenericSuperclass();
			Type valueType = type.getActualTypeArguments()[1];
			// A value type that is itself parameterized or a type variable is not a Class, so it
			// falls back to Object and entries are copied unchanged.
			Class<?> elementType = valueType instanceof Class ? (Class<?>) valueType : Object.class;
			// Spring's type converter is asked to turn an empty LinkedHashMap, sized to the input,
			// into concreteClass; entries are added afterwards.
			Map<String, Object> concreteMap = (Map<String, Object>) new SimpleTypeConverter()
					.convertIfNecessary(new LinkedHashMap<String, Object>(attributeValueAsLinkedHashMap.size()),
							concreteClass);
			if (elementType != Object.class) {
				for (Map.Entry<String, Object> entry : attributeValueAsLinkedHashMap.entrySet()) {
					// copy each entry
					String key = entry.getKey();
					Object value = entry.getValue();
					// Only map-valued entries are rebuilt as elementType through
					// mapAttributeValueToConcrete; other values are stored as received.
					if (value instanceof Map) {
						value = mapAttributeValueToConcrete(elementType, (Map<String, Object>) value);
					}
					concreteMap.put(key, value);
				}
			} else {
				concreteMap.putAll(attributeValueAsLinkedHashMap);
			}
			return concreteMap;
		}
		return new LinkedHashMap<>(attributeValueAsLinkedHashMap);

	}

	private Object getConcreteAtrributeValue(Field concereteField, Object value) {

		Object retVal = null;
		// A null value stays null without looking at the field.
		if (value != null) {
			Class<?> fieldType = concereteField.getType();
			// True for List and its supertypes such as Collection, Iterable and Object. For a
			// parameterized declaration the first type argument replaces the field type, so
			// List<Address> resolves to Address and List<Map<String, X>> to the raw Map; a raw
			// declaration keeps its own class.
			if (fieldType.isAssignableFrom(List.class)) {
				if (concereteField.getGenericType() instanceof ParameterizedType) {
					ParameterizedType type = (ParameterizedType) concereteField.getGenericType();
					Type elementType = type.getActualTypeArguments()[0];
					fieldType = elementType instanceof ParameterizedType
							? (Class<?>) ((ParameterizedType) elementType).getRawType()
							: (Class<?>) elementType;
				} else {
					fieldType = (Class<?>) (concereteField.getGenericType());
				}
			}
			// List values are converted element by element with the same field, so each element is
			// resolved against the list's element type. For example a List<Address> field given a
			// list holding one map of address properties yields a list holding one Address.
			if (value instanceof List<?>) {
				List<Object> listValue = new ArrayList<>();
				for (Object obj : ((List<?>) value)) {
					listValue.add(getConcreteAtrributeValue(concereteField, obj));
				}
				if (((List<?>) value).size() == listValue.size()) {
					retVal = listValue;
				}
			} else if (value instanceof LinkedHashMap<?, ?>) {
				retVal = mapAttributeValueToConcrete(fieldType, (LinkedHashMap<String, Object>) value);
			} else {
				// Scalars are converted to the resolved type by PatchUtil.getValue.
				retVal = PatchUtil.getValue(fieldType, value);
			}
		}
		return retVal;

	}

}
