package com.mellano.msbase.resource.filter.response.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The values matched by the requested paths and, at the same positions, the definite paths they
 * were found at.
 */
public class JsonPathParserInfo {

	private final List<Object> values = new ArrayList<>();

	private final List<String> paths = new ArrayList<>();

	public List<Object> getValues() {
		return values;
	}

	public List<String> getPaths() {
		return paths;
	}

}
