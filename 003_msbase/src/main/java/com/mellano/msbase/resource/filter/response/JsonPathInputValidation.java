/*
 * Checks a filter string before it is used and returns a BAD_REQUEST ResponseEntity with a message
 * when the check fails, or null when it passes.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputValidation;
import com.mellano.msbase.resource.filter.response.utils.interfaces.IJsonPathUtils;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.JsonPathException;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StringUtils;

public class JsonPathInputValidation implements IJsonPathInputValidation {

	private final Logger logger = LoggerFactory.getLogger(JsonPathInputValidation.class);
	@Inject
	private IJsonPathUtils jsonPathUtils;

	@Override
	public ResponseEntity<String> validate(String jsonPathFilter) {
		Optional<String> message = Optional.empty();
		if ("".equalsIgnoreCase(jsonPathFilter)) {
			message = Optional.of("Fields cannot be empty.");
		}
		if (jsonPathFilter.contains("@")) {
			message = Optional.of("Fields cannot contain query ('@') attribute.");
		}
		if (message.isEmpty()) {
			String errorMessage = validateJsonPathSyntax(jsonPathFilter);
			if (errorMessage != null) {
				message = Optional.of(errorMessage);
			}
		}
		return message.map(s -> new ResponseEntity<>(s, HttpStatus.BAD_REQUEST)).orElse(null);
	}

	private String validateJsonPathSyntax(String jsonPathFilter) {
		// With more than one "$" the filter is treated as a list of full paths: "$.a,$.b" splits
		// into "$.a" and ".b", and ".b" gets its "$" back as "$.b".
		int rootOccurrences = StringUtils.countOccurrencesOf(jsonPathFilter, "$");
		String[] jsonPaths = formalizeJsonPath(jsonPathFilter, rootOccurrences);
		for (String singleJsonPath : jsonPaths) {
			singleJsonPath = rootOccurrences > 1 && !singleJsonPath.startsWith("$")
					? "$" + singleJsonPath
					: singleJsonPath;
			try {
				// A comma list with no root and no bracket notation, such as "a,b", is converted
				// by the utils before compiling; "$.a,b" has one root, so it is compiled as it is.
				if (singleJsonPath.contains(",") && !singleJsonPath.contains("['") && rootOccurrences == 0) {
					singleJsonPath = jsonPathUtils.commaSeparatedStringToArray(singleJsonPath);
				}
				if (!singleJsonPath.startsWith("$")) {
					singleJsonPath = "$." + singleJsonPath;
				}
				// Compiling only checks the syntax. The first path that fails stops the loop, and
				// its parser message becomes the response text.
				JsonPath.compile(singleJsonPath);
			} catch (JsonPathException exception) {
				logger.error("Failed to parse jsonpath:", exception);
				return String.format("%s%s", "Failed to parse jsonpath:", exception.getMessage());
			}
		}
		return null;
	}

	private String[] formalizeJsonPath(String jsonPath, int rootOccurrences) {
		return rootOccurrences > 1 ? jsonPath.split("\\,\\$") : new String[] { jsonPath };
	}

}
