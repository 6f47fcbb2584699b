/*
 * Resolves one indexed step of a JSON path, such as "items[2]", on a model object through bean
 * property access. It creates the list and any missing slots so an element exists at that index.
 * On the last step of the path, the slot gets the given value converted by Jackson to the list's
 * element class. On earlier steps it gets a new empty element, so the walk can continue inside it.
 * The element at the index is returned.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathArrayElementHandler;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.utils.interfaces.IJsonPathUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.beanutils.PropertyUtils;

public class JsonPathArrayElementHandler implements IJsonPathArrayElementHandler {
	@Inject
	private IJsonPathInstantiator jsonPathInstantiator;

	@Inject
	private ObjectMapper objectMapper;

	@Inject
	private IJsonPathUtils jsonPathUtils;

	@Override
	public Object handleElement(Object modelElement, String elementNameWithIndex, boolean isLastInJsonPath,
			Object value) throws InvocationTargetException, IllegalAccessException,
			NoSuchFieldException, InstantiationException, NoSuchMethodException {

		// The name must hold "[" and "]" with an integer between them, otherwise substring or
		// parseInt throws. For "items[2]", the name is "items" and the index is 2.
		final int arrayStartIndex = elementNameWithIndex.indexOf("[");
		final String elementName = elementNameWithIndex.substring(0, arrayStartIndex);

		final int listElementsIndex = Integer.parseInt(
				elementNameWithIndex.substring(arrayStartIndex + 1, elementNameWithIndex.indexOf("]")));

		Object output = null;
		List<Object> objectArray = (List<Object>) PropertyUtils.getProperty(modelElement, elementName);

		// A null list is replaced by a new LinkedList set back on the model, so the growth below
		// always has a list to fill.
		if (objectArray == null) {
			objectArray = new LinkedList<>();
			PropertyUtils.setProperty(modelElement, elementName, objectArray);
		}

		if (objectArray.size() < listElementsIndex + 1) {

			final Class<?> arrayFieldClass = jsonPathUtils.getArrayClass(modelElement, elementName);

			// Pads with nulls and creates only the requested slot. For "items[2]" on a list of
			// size 1, two entries are added: null at index 1 and the new element at index 2, which
			// is returned.
			int numberOfArrayElementToCreate = listElementsIndex + 1 - objectArray.size();
			for (int i = 0; i < numberOfArrayElementToCreate; i++) {
				if (i + 1 == numberOfArrayElementToCreate) {
					if (isLastInJsonPath) {
						output = objectMapper.convertValue(value, arrayFieldClass);
					} else {
						output = jsonPathInstantiator.newInstance(arrayFieldClass);
					}
					objectArray.add(output);
				} else {
					objectArray.add(null);
				}
			}

			return output;
		} else {
			// A null slot gets an empty element, or the converted value on the last step. Inserting
			// it and then removing the shifted null keeps the list size.
			if (objectArray.get(listElementsIndex) == null) {
				Object emptyElement = isLastInJsonPath
						? objectMapper.convertValue(value, jsonPathUtils.getArrayClass(modelElement, elementName))
						: jsonPathUtils.getArrayElement(modelElement, elementName);
				objectArray.add(listElementsIndex, emptyElement);
				objectArray.remove(listElementsIndex + 1);
			}
			// An existing non-null element is returned as it is, even on the last step, so the
			// given value is not written over it.
			return objectArray.get(listElementsIndex);
		}
	}
}
