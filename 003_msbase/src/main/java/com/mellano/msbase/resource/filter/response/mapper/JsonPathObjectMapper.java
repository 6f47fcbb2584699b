package com.mellano.msbase.resource.filter.response.mapper;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.mapper.interfaces.IJsonPathObjectMapper;

/**
 * The object mapper settings of the JSON-path response filter; nothing reads them yet.
 */
public class JsonPathObjectMapper implements IJsonPathObjectMapper {

	public JsonPathObjectMapper(JsonPathConfiguration jsonPathConfiguration) {
	}

}
