/*
 * Creates the empty filtered model, stores it in the context, then hands each prepared path key to
 * the single path builder, which fills the model in.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;
import com.mellano.msbase.resource.filter.response.data.JsonPathInfo;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathModelBuilder;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathSinglePathBuilder;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class JsonPathModelBuilder implements IJsonPathModelBuilder {

	@Inject
	private IJsonPathInstantiator jsonPathInstantiator;

	@Inject
	private IJsonPathSinglePathBuilder jsonPathSinglePathBuilder;

	@Override
	public void buildModel(JsonPathContext jsonPathContext) throws NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException, NoSuchFieldException {

		Object model;
		// A list response gets an ArrayList with one null slot per element of the original array,
		// so index i matches element i. A single object gets a fresh instance of the model type
		// instead.
		if (jsonPathContext.isArrayResponse()) {
			model = new ArrayList<>();
			for (int i = 0; i < jsonPathContext.getArraySize(); i++) {
				((List<Object>) model).add(i, null);
			}
		} else {
			model = jsonPathInstantiator.newInstance(jsonPathContext.getModelType());
		}
		jsonPathContext.setModelResponse(model);

		// Paths are handed over in the order of the LinkedHashMap that prepare built, which is the
		// parser's path order.
		for (Map.Entry<String, JsonPathInfo> element : jsonPathContext.getJsonPathInfo().entrySet()) {
			jsonPathSinglePathBuilder.handlePath(jsonPathContext, element.getKey());
		}
	}

}
