/*
 * Resolves one path segment on a model part, which can be a Map or a bean, and stores the result
 * back on it. The method returns that result, so a caller can move one level deeper with each
 * call.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathSingleElementHandler;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonPathSingleElementHandler implements IJsonPathSingleElementHandler {
	private static final Logger LOGGER = LoggerFactory.getLogger(JsonPathSingleElementHandler.class);
	@Inject
	private IJsonPathInstantiator jsonPathInstantiator;
	@Inject
	private ObjectMapper objectMapper;

	@Override
	public Object handleElement(Object modelPart, String elementName, boolean isLastInJsonPath, Object value)
			throws InvocationTargetException, IllegalAccessException, InstantiationException, NoSuchMethodException {
		Class<?> elementType;
		// For a Map, the type comes from the value already stored under the key, so a missing key
		// or a null value yields no type and the segment is skipped with a warning.
		if (modelPart instanceof Map) {
			Object element = MapUtils.getObject((Map<?, ?>) modelPart, elementName);
			elementType = element == null ? null : element.getClass();
		} else {
			elementType = PropertyUtils.getPropertyType(modelPart, elementName);
		}
		if (elementType == null) {
			LOGGER.warn("Requested path {} was not found", elementName);
			return null;
		}
		Object output;
		// The last segment gets the path's value converted by Jackson to the property's type. An
		// inner segment reuses the existing child object or creates one through the instantiator.
		if (isLastInJsonPath) {
			output = objectMapper.convertValue(value, elementType);
		} else {
			output = PropertyUtils.getProperty(modelPart, elementName);
			if (output == null) {
				output = jsonPathInstantiator.newInstance(elementType);
			}
		}
		if (output != null) {
			PropertyUtils.setProperty(modelPart, elementName, output);
		}
		return output;
	}
}
