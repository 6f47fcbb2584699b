/*
 * Copies configured mandatory root attributes from the original response onto the filtered model,
 * so those attributes appear even when the filter did not select them. It runs after the model
 * builder, and for list responses it pairs each model slot with the element of the original list
 * at the same index.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.data.JsonPathContext;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathMandatoryAttributesSetter;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.beanutils.PropertyUtils;
import org.springframework.util.StringUtils;

public class JsonPathMandatoryAttributesSetter implements IJsonPathMandatoryAttributesSetter {

	@Inject
	private JsonPathConfiguration jsonPathConfiguration;

	@Inject
	private IJsonPathInstantiator jsonPathInstantiator;

	@Override
	public void populate(JsonPathContext jsonPathContext) throws IllegalAccessException, NoSuchMethodException,
			InvocationTargetException, InstantiationException {

		// When no mandatory root attributes are configured, the model is left exactly as the
		// builder made it.
		if (StringUtils.isEmpty(jsonPathConfiguration.getMandatoryRootAttributes())) {
			return;
		}

		if (jsonPathContext.isArrayResponse()) {
			// The loop is bounded by the model list size, which the builder sets to the size of
			// the original array, so the index lines up with the source list.
			for (int i = 0; ((List<?>) jsonPathContext.getModelResponse()).size() > i; i++) {
				Object source = ((List<?>) jsonPathContext.getResponse()).get(i);
				Object target = ((List<?>) jsonPathContext.getModelResponse()).get(i);

				// A null slot is filled only when the filter equals the configured none keyword,
				// ignoring case. The new instance then carries just the mandatory attributes;
				// otherwise the slot stays null.
				if (target == null) {
					if (jsonPathConfiguration.getKeyWordNone().equalsIgnoreCase(jsonPathContext.getJsonPath())) {
						target = jsonPathInstantiator.newInstance(jsonPathContext.getModelType());
						((List<Object>) jsonPathContext.getModelResponse()).set(i, target);
						List<String> mandatoryRootAttributes = jsonPathConfiguration
								.getTypeMandatoryRootAttributes(target);
						populate(source, target, mandatoryRootAttributes);
					}
				} else {
					List<String> mandatoryRootAttributes = jsonPathConfiguration
							.getTypeMandatoryRootAttributes(target);
					populate(source, target, mandatoryRootAttributes);
				}
			}
		} else {
			List<String> mandatoryRootAttributes = jsonPathConfiguration
					.getTypeMandatoryRootAttributes(jsonPathContext.getModelResponse());
			Object source = jsonPathContext.getResponse();
			Object target = jsonPathContext.getModelResponse();
			populate(source, target, mandatoryRootAttributes);
		}
	}

	/**
	 * Copies each named bean property from source to target by reflection; a missing property or
	 * getter raises an exception to the caller.
	 */
	private void populate(Object source, Object target, List<String> attributes)
			throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		for (String attribute : attributes) {
			PropertyUtils.setProperty(target, attribute, PropertyUtils.getProperty(source, attribute));
		}
	}
}
