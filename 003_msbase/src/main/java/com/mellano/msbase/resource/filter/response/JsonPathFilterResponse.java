/*
 * Narrows a response object down to the fields chosen by a JSON path filter and returns either the
 * original object, a 400 ResponseEntity or a newly built model. It runs a fixed sequence of
 * injected stages that share one JsonPathContext: input check, validation, Jackson serialization,
 * path parsing, info preparation, model building and mandatory attribute copying. Each stage reads
 * what the earlier ones stored in the context, so the order cannot change. Each stage's failures
 * are wrapped in a matching JsonPathException subtype, and with debug logging on, each of the
 * serialize, parse, prepare and build stages logs its elapsed time.
 */
package com.mellano.msbase.resource.filter.response;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.data.JsonPathContext;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathMandatoryAttributesSetterException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathModelBuilderException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathNoPathFoundException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathParseException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathPrepareDataException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathSerializeException;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonParser;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathFilterResponse;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputChecker;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputValidation;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathMandatoryAttributesSetter;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathModelBuilder;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathPrepareInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.PathNotFoundException;

import java.lang.reflect.InvocationTargetException;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;

public class JsonPathFilterResponse implements IJsonPathFilterResponse {

	private final Logger logger = LoggerFactory.getLogger(JsonPathFilterResponse.class);

	@Inject
	private ObjectMapper objectMapper;

	@Inject
	private IJsonParser jsonParser;

	@Inject
	private IJsonPathPrepareInfo jsonPathPrepareInfo;

	@Inject
	private IJsonPathModelBuilder jsonPathModelBuilder;

	@Inject
	private IJsonPathInputValidation jsonPathInputValidation;

	@Inject
	private IJsonPathInputChecker jsonPathInputChecker;

	@Inject
	private IJsonPathMandatoryAttributesSetter jsonPathMandatoryAttributesSetter;

	@Inject
	private JsonPathConfiguration jsonPathConfiguration;

	/**
	 * Returns one of three kinds of object: the untouched response when no filtering applies, a
	 * ResponseEntity carrying a validation error, or the model held in the context.
	 */
	@Override
	public Object filterResponse(String jsonPathFilter, Object response) throws JsonPathException {
		// A null filter leaves here, which is what lets the validator call methods on the filter
		// without a null check.
		if (jsonPathInputChecker.shouldReturnFullResource(jsonPathFilter, response)) {
			return response;
		}
		// A non-null result is a BAD_REQUEST entity; it is returned as the method's result instead
		// of being thrown.
		ResponseEntity<String> validation = jsonPathInputValidation.validate(jsonPathFilter);
		if (validation != null) {
			return validation;
		}
		JsonPathContext jsonPathContext = new JsonPathContext();
		jsonPathContext.setResponse(response);
		// Only a List counts as an array response; a Java array does not set this flag.
		jsonPathContext.setArrayResponse(response instanceof List);
		jsonPathContext.setJsonPath(jsonPathFilter);

		Instant start;
		try {
			start = Instant.now();
			// The JSON text stored here is what the parser evaluates the paths against.
			jsonPathContext.setJsonResponse(objectMapper.writeValueAsString(response));
		} catch (JsonProcessingException e) {
			String message = "Failed to serialize response for class: " + response.getClass();
			throw new JsonPathSerializeException(message, e);
		}
		// start is only read after its try block completes, because each catch leaves the method
		// by throwing.
		log(start, "to serialize response is: ");

		try {
			start = Instant.now();
			jsonParser.parse(jsonPathContext);
		} catch (PathNotFoundException e) {
			// When the configuration does not ask to fail, the exception is dropped and the
			// pipeline continues with whatever the parser left in the context.
			if (jsonPathConfiguration.isFailRequestUponPathNotFoundException()) {
				logger.warn(e.getMessage());
				throw new JsonPathNoPathFoundException(e.getMessage(), e.getCause());
			}

		} catch (Exception e) {
			// The message embeds the full serialized response, so its size grows with the
			// response.
			String message = "Failed to activate jsonPath engine for json: " + jsonPathContext.getJsonResponse()
					+ ", fields: " + jsonPathFilter;
			throw new JsonPathParseException(message, e);
		}

		log(start, "to parse json is: ");
		// A parsed path of exactly "$" selects the whole document, so the original response is
		// returned and the model stages are skipped.
		for (String path : jsonPathContext.getJsonPathParserInfo().getPaths()) {
			if ("$".equals(path)) {
				return response;
			}
		}
		try {
			start = Instant.now();
			jsonPathPrepareInfo.prepare(jsonPathContext);
		} catch (Exception e) {
			String message = "Failed to prepare data for json paths.";
			throw new JsonPathPrepareDataException(message, e);
		}
		log(start, "to prepare data for model builder is: ");

		try {
			start = Instant.now();
			jsonPathModelBuilder.buildModel(jsonPathContext);
		} catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException
				| NoSuchFieldException e) {
			String message = "Failed to build model object for class: " + response.getClass();
			throw new JsonPathModelBuilderException(message, e);
		}
		log(start, "to build model is: ");
		try {
			jsonPathMandatoryAttributesSetter.populate(jsonPathContext);
		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
			String message = "Failed to set mandatory attributes.";
			throw new JsonPathMandatoryAttributesSetterException(message, e);
		}
		return jsonPathContext.getModelResponse();
	}

	/**
	 * The elapsed time is computed only when debug is enabled; for example, a 12 ms parse logs
	 * "Total time (ms) to parse json is: 12".
	 */
	private void log(Instant start, String messageSuffix) {
		if (logger.isDebugEnabled()) {
			Instant finish = Instant.now();
			long timeElapsed = Duration.between(start, finish).toMillis();
			logger.debug(String.format("%s%d", "Total time (ms) " + messageSuffix, timeElapsed));
		}
	}
}
