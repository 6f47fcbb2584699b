package com.mellano.msbase.resource.filter.response.mapper;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.mapper.interfaces.IJsonPathObjectMapper;

/**
 * Holds the filter configuration for the object mapper settings of the JSON-path response filter.
 */
public class JsonPathObjectMapper implements IJsonPathObjectMapper {

	private final JsonPathConfiguration jsonPathConfiguration;

	public JsonPathObjectMapper(JsonPathConfiguration jsonPathConfiguration) {
		this.jsonPathConfiguration = jsonPathConfiguration;
	}

}
