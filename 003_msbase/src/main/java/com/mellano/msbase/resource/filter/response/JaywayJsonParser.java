/*
 * Evaluates a filter expression against a JSON response with Jayway JsonPath. It records the
 * matched values and their normalised paths in a fresh JsonPathParserInfo attached to the context.
 * parse splits a multi-root expression into single paths, turns rootless comma lists into one
 * expression through the utils, and adds a root where one is missing. It then reads values and
 * paths for each part. Parts with no match either fail the request or are logged and skipped, as
 * configured.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.data.JsonPathContext;
import com.mellano.msbase.resource.filter.response.data.JsonPathParserInfo;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonParser;
import com.mellano.msbase.resource.filter.response.utils.interfaces.IJsonPathUtils;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.jayway.jsonpath.PathNotFoundException;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public class JaywayJsonParser implements IJsonParser {

	@Inject
	private JsonPathConfiguration jsonPathConfiguration;

	@Inject
	private IJsonPathUtils jsonPathUtils;

	private final Logger logger = LoggerFactory.getLogger(JaywayJsonParser.class);

	@Override
	public void parse(JsonPathContext jsonPathContext) {
		JsonPathParserInfo jsonPathParserInfo = new JsonPathParserInfo();
		jsonPathContext.setJsonPathParserInfo(jsonPathParserInfo);

		String jsonPath = jsonPathContext.getJsonPath();

		// The configured "none" keyword means no filtering: the context keeps an empty info and
		// nothing is evaluated.
		if (jsonPathConfiguration.getKeyWordNone().equalsIgnoreCase(jsonPathContext.getJsonPath())) {
			// filter value is none
			return;
		}

		int rootOccurrences = StringUtils.countOccurrencesOf(jsonPath, "$");
		String[] jsonPaths;
		// Splitting on ",$" removes the root from every part after the first, and the loop puts it
		// back. For example, "$a.b,$.c" gives "$a.b" and ".c", which becomes "$.c".
		if (rootOccurrences > 1) {
			/**
			 * Sample: $prop17.prop18,$.[*].prop25.[*].prop26
			 * search for ,$ and split
			 */
			jsonPaths = jsonPath.split("\\,\\$");
		} else {
			jsonPaths = new String[]{jsonPath};
		}

		// Get elements
		for (String jpath : jsonPaths) {

			// Handle comma separated json path with properties
			String singleJsonPath = rootOccurrences > 1 && !jpath.startsWith("$") ? "$" + jpath : jpath;
			// Only rootless lists without quoted brackets, such as "a,b", go through the utils;
			// expressions with a root or ['..'] notation keep their commas as JsonPath syntax.
			if (singleJsonPath.contains(",")
					&& !singleJsonPath.contains("['")
					&& rootOccurrences == 0) {
				singleJsonPath = jsonPathUtils.commaSeparatedStringToArray(singleJsonPath);
			}

			// A rootless path gets one here. For an array response that is not already an array
			// expression, "name" becomes "$.[*].name"; otherwise it becomes "$.name".
			if (!singleJsonPath.startsWith("$")) {
				if (jsonPathContext.isArrayResponse() &&
						!jsonPathUtils.isArrayExpression(jpath)) {
					singleJsonPath = "$.[*]." + singleJsonPath;
				} else {
					singleJsonPath = "$." + singleJsonPath;
				}
			}

			List<Object> values;
			try {
				values = buildValues(jsonPathContext, singleJsonPath);
			} catch (PathNotFoundException e) {
				// A missing definite path is handled like an empty match, so later paths still run.
				values = null;
			}
			// An absent path and an empty match both land here. When failing is configured, the
			// whole parse stops and the message carries the full requested expression. Otherwise
			// only this part is logged and skipped.
			if (CollectionUtils.isEmpty(values)) {
				if (jsonPathConfiguration.isFailRequestUponPathNotFoundException()) {
					String message = String.format("Requested path <%s> not found", jsonPathContext.getJsonPath());
					throw new PathNotFoundException(message);
				} else if (logger.isWarnEnabled()) {
					logger.warn(String.format("No values found for filter: <%s>", singleJsonPath));
				}
				continue;
			}
			jsonPathParserInfo.getValues().addAll(values);
			jsonPathParserInfo.getPaths().addAll(buildPaths(jsonPathContext, singleJsonPath));
		}
	}

	@Override
	public List<Object> buildValues(JsonPathContext jsonPathContext, String jsonPath) {

		// ALWAYS_RETURN_LIST makes definite paths return a list as well, so the result can always
		// be handled as a List. The response text is parsed afresh on every call.
		com.jayway.jsonpath.Configuration.ConfigurationBuilder configurationBuilder = com.jayway.jsonpath.Configuration
				.builder()
				.options(Option.ALWAYS_RETURN_LIST);

		Configuration configuration = configurationBuilder.build();

		DocumentContext documentContext = JsonPath.using(configuration)
				.parse(jsonPathContext.getJsonResponse());

		return documentContext.read(jsonPath);
	}

	@Override
	public List<String> buildPaths(JsonPathContext jsonPathContext, String jsonPath) {
		com.jayway.jsonpath.Configuration.ConfigurationBuilder configurationBuilder = com.jayway.jsonpath.Configuration
				.builder()
				.options(Option.ALWAYS_RETURN_LIST);

		Configuration configuration = configurationBuilder.build();

		// AS_PATH_LIST makes read return the normalised paths of the matches, such as $['a'][0],
		// instead of their values.
		configuration = configuration.addOptions(Option.AS_PATH_LIST);

		DocumentContext documentContext = JsonPath.using(configuration)
				.parse(jsonPathContext.getJsonResponse());
		return documentContext.read(jsonPath);
	}
}
