/*
 * Turns a failed Feign response into an ErrormanagementServiceExternalClientException that carries
 * the status, the raw body and the body parsed as a JSON object map.
 */
package com.mellano.fnd.errormanagement.ck.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import feign.Response;
import feign.codec.ErrorDecoder;

import java.io.BufferedReader;
import java.util.HashMap;
import java.util.Map;

public class ErrormanagementServiceClientErrorDecoder implements ErrorDecoder {

	private ObjectMapper objectmapper;

	public ErrormanagementServiceClientErrorDecoder(ObjectMapper objectMapper) {
		this.objectmapper = objectMapper;
	}

	public Exception decode(String methodKey, Response response) {

		int status = response.status();
		String bodyStr = null;
		Map<String, Object> errorResponseMap = new HashMap<String, Object>();
		try {
			// Lines are joined without their line breaks. If reading the body or parsing it into a
			// map fails, for instance on a non-object JSON body, only the status is kept in the
			// thrown exception.
			BufferedReader responseBodyReader = new BufferedReader(response.body().asReader());

			StringBuilder responseBodySb = new StringBuilder();
			String line = null;
			while ((line = responseBodyReader.readLine()) != null) {
				responseBodySb.append(line);
			}
			bodyStr = responseBodySb.toString();
			errorResponseMap = objectmapper.readValue(bodyStr, new TypeReference<Map<String, Object>>() {});
		} catch (Exception e) {
			throw new ErrormanagementServiceExternalClientException(status);
		}
		throw new ErrormanagementServiceExternalClientException(status, bodyStr, errorResponseMap);
	}
}
