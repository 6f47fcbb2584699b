/*
 * Applies one prepared path from the context to the response model, walking it element by element
 * and passing each step, with the path's data, to the array or single-element handler. When the
 * response is a list, the path's first element is a bracketed index that is resolved here. The
 * list slot is read, filled when null, and that index element is removed from the item elements
 * before the walk goes on. Each handler returns the next part of the model, and a null result ends
 * the walk early.
 */
package com.mellano.msbase.resource.filter.response;

import static com.mellano.msbase.resource.filter.response.config.JsonPathConstants.ARRAY_END;
import static com.mellano.msbase.resource.filter.response.config.JsonPathConstants.ARRAY_START;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;
import com.mellano.msbase.resource.filter.response.data.JsonPathInfo;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathArrayElementHandler;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInstantiator;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathSingleElementHandler;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathSinglePathBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.inject.Inject;

public class JsonPathSinglePathBuilder implements IJsonPathSinglePathBuilder {

	@Inject
	private IJsonPathSingleElementHandler jsonPathSingleElementHandler;

	@Inject
	private IJsonPathArrayElementHandler jsonPathArrayElementHandler;

	@Inject
	private IJsonPathInstantiator jsonPathInstantiator;

	@Inject
	private ObjectMapper objectMapper;

	@Override
	public void handlePath(JsonPathContext jsonPathContext, String path)
			throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException,
			NoSuchFieldException {

		JsonPathInfo jsonPathInfo = (JsonPathInfo) jsonPathContext.getJsonPathInfo().get(path);

		List<String> getItemElements = jsonPathInfo.getItemElements();

		Object modelPart;

		if (jsonPathContext.isArrayResponse())
			modelPart = handleArrayModelElement(jsonPathContext.getModelResponse(), jsonPathInfo,
					jsonPathContext.getModelType());
		else {
			modelPart = jsonPathContext.getModelResponse();
		}
		for (int i = 0; i < getItemElements.size(); i++) {
			String elementName = getItemElements.get(i);
			// Only the final element gets true; for elements a, b, c only i = 2 does.
			boolean isLastInJsonPath = (i + 1 == getItemElements.size()) ? true : false;
			// Any element holding a '[', such as 'items[2]', goes to the array handler, and all
			// others go to the single-element handler.
			if (elementName.contains(ARRAY_START))
				modelPart = jsonPathArrayElementHandler.handleElement(modelPart, elementName, isLastInJsonPath,
						jsonPathInfo.getData());
			else
				modelPart = jsonPathSingleElementHandler.handleElement(modelPart, elementName, isLastInJsonPath,
						jsonPathInfo.getData());
			// A null part leaves nothing to walk into, so the remaining elements are skipped.
			if (modelPart == null)
				return;
		}
	}

	@SuppressWarnings("unchecked")
	private Object handleArrayModelElement(Object model, JsonPathInfo jsonPathInfo, Class<?> arrayElementType)
			throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

		List<String> getItemElements = jsonPathInfo.getItemElements();
		List<Object> modelArray = (List<Object>) model;
		String arrayElement = getItemElements.get(0);
		// Reads the digits between the first character and the ']', so '[3]' gives 3. A
		// non-numeric index throws NumberFormatException, and an index at or past the list size
		// makes get throw IndexOutOfBoundsException.
		int arrayElementIndex = Integer.parseInt(arrayElement.substring(1, arrayElement.indexOf(ARRAY_END)));

		Object modelPart = modelArray.get(arrayElementIndex);

		if (modelPart == null) {
			modelPart = jsonPathInstantiator.newInstance(arrayElementType);
			// A path that is only the index stores the data converted to the element type. A
			// longer path stores the fresh instance so that later steps can fill it in.
			if (getItemElements.size() == 1)
				modelArray.set(arrayElementIndex,
						objectMapper.convertValue(jsonPathInfo.getData(), arrayElementType));
			else
				modelArray.set(arrayElementIndex, modelPart);
		}

		getItemElements.remove(0);
		return modelPart;
	}

}
