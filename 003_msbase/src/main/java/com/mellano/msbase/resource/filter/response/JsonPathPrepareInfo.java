/*
 * Turns the parser's matched paths and values into a map from a dotted key to a JsonPathInfo
 * holding the data and the key's segments. It reads paths and values at the same index, so the two
 * lists must stay aligned. The model builder consumes the map later.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.data.JsonPathContext;
import com.mellano.msbase.resource.filter.response.data.JsonPathInfo;
import com.mellano.msbase.resource.filter.response.data.JsonPathParserInfo;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathPrepareInfo;
import com.mellano.msbase.resource.filter.response.utils.interfaces.IJsonPathUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class JsonPathPrepareInfo implements IJsonPathPrepareInfo {

	@Inject
	private IJsonPathUtils jsonPathUtils;

	@Override
	public void prepare(JsonPathContext jsonPathContext) {
		Map<String, JsonPathInfo> jsonPathInfo = new LinkedHashMap<>();
		JsonPathParserInfo jsonPathParserInfo = jsonPathContext.getJsonPathParserInfo();
		jsonPathContext.setJsonPathInfo(jsonPathInfo);
		for (int i = 0; i < jsonPathParserInfo.getPaths().size(); i++) {
			String path = jsonPathParserInfo.getPaths().get(i);
			// Each "[-" followed by a digit becomes "[0"; for example "[-1]" becomes "[0]".
			path = path.replaceAll("\\[-\\d", "[0");
			// A path ending in "']" uses bracket attribute notation such as ['a','b'] and may name
			// several fields at once.
			if (!path.endsWith("']")) {
				parseSingleAttributeJsonPath(jsonPathInfo, i, path, jsonPathParserInfo.getValues(),
						jsonPathContext.isArrayResponse());
			} else {
				parseMultipleAttributesJsonPath(jsonPathInfo, i, path, jsonPathParserInfo.getValues(),
						jsonPathContext.isArrayResponse());
			}
		}
	}

	private void parseSingleAttributeJsonPath(Map<String, JsonPathInfo> jsonPathInfo, int index, String path,
			List<Object> values, boolean isArray) {
		path = jsonPathUtils.normalizeJsonPath(path, isArray);
		// If normalization yields "$.a.b", the key is "a.b".
		String key = path.replace("$.", "");
		populateInfoMap(jsonPathInfo, key, values.get(index));
	}

	private void parseMultipleAttributesJsonPath(Map<String, JsonPathInfo> jsonPathInfo, int index, String path,
			List<Object> values, boolean isArray) {
		// The path is split at the last "['", so the prefix and the attribute list are normalized
		// separately, and each field is appended to the prefix to make its own key.
		path = path.replace(" ", "");
		int fieldsStart = path.lastIndexOf("['");
		String part1 = path.substring(0, fieldsStart);
		String part2 = path.substring(fieldsStart);
		part1 = jsonPathUtils.normalizeJsonPath(part1, isArray);
		part2 = jsonPathUtils.normalizeAttributesJsonPath(part2);
		String[] fields = part2.split(",");
		for (String field : fields) {
			String fullPathField = part1 + "." + field;
			String key = fullPathField.replace("$.", "");
			// With several fields, the matched value is treated as a map and each field's data is
			// looked up by name; with one field, the value is used as it is.
			Object data = fields.length > 1 ? ((Map<?, ?>) values.get(index)).get(field) : values.get(index);
			populateInfoMap(jsonPathInfo, key, data);
		}
	}

	/**
	 * The key is split on dots, so "a.b" gives the elements [a, b]. A key that repeats overwrites
	 * the earlier entry.
	 */
	private void populateInfoMap(Map<String, JsonPathInfo> jsonPathInfo, String key, Object data) {
		JsonPathInfo jsonPathInfoElement = new JsonPathInfo();
		jsonPathInfoElement.setData(data);
		jsonPathInfoElement.setItemElements(new LinkedList<>(Arrays.asList(key.split("\\."))));
		jsonPathInfo.put(key, jsonPathInfoElement);
	}
}
