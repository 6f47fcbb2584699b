/*
 * Exception raised for error responses from the error-management service. It exposes the status,
 * the body, and the 'message' and 'code' fields of the parsed body through
 * IMellanoExternalClientException.
 */
package com.mellano.fnd.errormanagement.ck.resources;

import com.mellano.msbase.api.IMellanoExternalClientException;

import java.util.Map;

import org.springframework.http.HttpStatus;

/**
 * HttpStatus.resolve returns null for codes Spring does not define; the raw code is kept so
 * getHttpStatusCode still reports it.
 */
public class ErrormanagementServiceExternalClientException extends RuntimeException
		implements IMellanoExternalClientException {

	/**
	 * Keys read from the parsed error body by getExternalMessageText and getErrorCode.
	 */
	private static final String EXTERNAL_MESSAGE_KEY = "message";
	private static final String ERROR_CODE_KEY = "code";
	private String responseBody;
	private HttpStatus status;
	private Integer rawStatusCode;
	private Map<String, Object> errorResponseMap;

	public ErrormanagementServiceExternalClientException() {

	}

	public ErrormanagementServiceExternalClientException(int statusCode) {
		super("Feign exception");
		status = HttpStatus.resolve(statusCode);
		rawStatusCode = statusCode;
	}

	public ErrormanagementServiceExternalClientException(int statusCode, String bodyStr,
			Map<String, Object> errorResponseMap) {
		// The body text goes into the exception message after a line break, so logs show it.
		// errorResponseMap is stored as given, not copied.
		super("Feign Exception: \n" + bodyStr);
		this.responseBody = bodyStr;
		this.status = HttpStatus.resolve(statusCode);
		this.rawStatusCode = statusCode;
		this.errorResponseMap = errorResponseMap;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public HttpStatus getStatus() {
		return status;
	}

	public void setStatus(HttpStatus status) {
		this.status = status;
	}

	public Map<String, Object> getErrorResponseMap() {
		return errorResponseMap;
	}

	public void setErrorResponseMap(Map<String, Object> errorResponseMap) {
		this.errorResponseMap = errorResponseMap;
	}

	@Override
	public int getHttpStatusCode() {
		// Prefers the resolved status, which setStatus can change. For example, status 404 gives
		// NOT_FOUND.value() = 404, while an unresolved code falls back to rawStatusCode.
		return status != null ? status.value() : rawStatusCode;
	}

	@Override
	public String getExternalMessageText() {
		return getResponseMapStringOrNull(EXTERNAL_MESSAGE_KEY);
	}

	@Override
	public String getErrorCode() {
		return getResponseMapStringOrNull(ERROR_CODE_KEY);
	}

	/**
	 * Returns null when no map was set, the key is absent, or the key maps to null. Any other
	 * value, such as the number 42, becomes its toString, "42".
	 */
	private String getResponseMapStringOrNull(String key) {
		Object v = errorResponseMap == null ? null : errorResponseMap.get(key);
		return v == null ? null : v.toString();
	}
}
