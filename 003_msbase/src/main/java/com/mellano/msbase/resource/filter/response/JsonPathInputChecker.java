/*
 * Decides whether filtering can be skipped: it can when the response is empty by
 * ObjectUtils.isEmpty (null, empty string, collection, map, array or Optional), the filter is null
 * or "$", or the filter matches the configured all keyword ignoring case.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputChecker;

import javax.inject.Inject;

import org.springframework.util.ObjectUtils;

public class JsonPathInputChecker implements IJsonPathInputChecker {
	@Inject
	private JsonPathConfiguration jsonPathConfiguration;

	@Override
	public boolean shouldReturnFullResource(String jsonPathFilter, Object response) {
		return ObjectUtils.isEmpty(response) || jsonPathFilter == null || "$".equals(jsonPathFilter)
				|| jsonPathConfiguration.getKeyWordAll().equalsIgnoreCase(jsonPathFilter);
	}

}
