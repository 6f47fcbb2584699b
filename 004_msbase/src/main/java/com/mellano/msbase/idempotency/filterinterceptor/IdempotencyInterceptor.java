/*
 * Guards chosen Spring MVC handler methods so that a repeated request is answered with HTTP 409
 * instead of being run a second time. preHandle builds a key from the handler method name, the
 * trace or session id, and hashes of the body, URI, query string and header values, then asks
 * IIdempotency to claim that key. Only an UNPROCESSED answer lets the request through. The flags
 * map carries each request's state across the three callbacks, and the body hash needs
 * MultReadFilter to have wrapped the request first.
 */
package com.mellano.msbase.idempotency.filterinterceptor;

import com.mellano.msb.wrapper.ISessionProvider;
import com.mellano.msbase.idempotency.config.IdempotencyCoreConfig;
import com.mellano.msbase.idempotency.config.IdempotencyCoreConfig.IdempotencyOperationConfig;
import com.mellano.msbase.idempotency.interfaces.IIdempotency;
import com.mellano.msbase.idempotency.interfaces.IIdempotency.Status;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;
import org.springframework.web.util.WebUtils;

public class IdempotencyInterceptor implements HandlerInterceptor {

	/**
	 * One interceptor instance serves all concurrent requests, so this map is concurrent and keyed
	 * by the request object. An entry exists from preHandle's claim until afterCompletion or the
	 * 409 path removes it. Its value is "" while the request is pending and PROCESSED_STATE once
	 * postHandle has run.
	 */
	private Map<HttpServletRequest, String> flags = new ConcurrentHashMap<HttpServletRequest, String>();

	public static final String PROCESSED_STATE = "processed";

	public static final String IDEMPOTENCY_OVERRIDE = "X-Idempotency-Override";


	@Inject
	private IIdempotency idempotency;
	
	@Inject
	private IdempotencyCoreConfig idempotencyCoreConfig;
	
	@Inject
	private ISessionProvider sessionProvider;
	
	private static final Logger logger = LoggerFactory.getLogger(IdempotencyInterceptor.class);

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		logger.debug("IdempotencyInterceptor: entry marker");

		if (!idempotencyCoreConfig.hasOperations()) {
			//no operation is set to be idempotent.
			return true;
		}

		// Configuration is looked up by the bare Java method name, so same-named methods on
		// different controllers share one entry.
		if (!isEnabled(nameOf(handler))) {
			//the target operation is not set to be idempotent.
			return true;
		}

		if ("true".equals(request.getHeader(IDEMPOTENCY_OVERRIDE))) {
			//The override header bypasses the idempotency logic.
			return true;
		}

		// This is set before tryProcess so the later callbacks know the request took part in the
		// check. The rejection path below removes it again, because Spring calls neither
		// postHandle nor afterCompletion for an interceptor whose preHandle returned false.
		setIdempotencyEnabled(request);
		Status status = idempotency.tryProcess(keyOf(request, handler));
		// UNPROCESSED means this request now owns the key: either it was just stored as in
		// progress, or it was reset after an earlier failure. INPROGRESS and PROCESSED fall
		// through to the 409 response.
		if (status == Status.UNPROCESSED) {
			return true;
		}
		this.flags.remove(request);

		response.setStatus(HttpServletResponse.SC_CONFLICT);

		PrintStream ps = new PrintStream(response.getOutputStream());
		// The closing brace and a line separator (%n) are appended below, after the optional
		// traceId field, and the first %s takes the status name.
		String errorResponse = "{\"code\": \"IDEMPOTENCY-DUPLICATE-REQUEST-CODE\", \"message\" : \"This is a duplicate request. It is ignored. Request status = %s\"";

		String traceId = request.getHeader("X-B3-TraceId");
		if (traceId != null) {
			errorResponse += ", \"traceId\": \"%s\"";
			errorResponse += "}%n";
			ps.printf(errorResponse, status, traceId);
		} else {
			errorResponse += "}%n";
			ps.printf(errorResponse, status);
		}
		String payload = payloadOf(request);
		// Long bodies are shortened only for the warning log; the key is still built from the full
		// body.
		payload = payload.length() > 2000 ? payload.substring(0, 1999) : payload;
		if (logger.isWarnEnabled()) {
			logger.warn("Idempotency Failure, Duplicate request, key={}, is {}, payload={}", keyOf(request, handler), status, payload);
		}

		return false;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
		// Spring calls postHandle only when the handler returned without throwing. The flag
		// separates a checked request from one let through by the early returns.
		if (isIdempotencyEnabled(request)) {
			idempotency.markAsProcessed(keyOf(request, handler));
			setIdempotencyProcessed(request);
		}
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
		// isIdempotencyUnprocessed also removes the flag, so the map entry ends here. A flag still
		// equal to "" means postHandle did not run, for instance because the handler threw. The
		// key is then reset so the same request can be retried.
		if (isIdempotencyUnprocessed(request)) {
			idempotency.markAsUnprocessed(keyOf(request, handler));
		}
	}

	private void setIdempotencyEnabled(HttpServletRequest request) {
		this.flags.put(request, "");
	}

	private boolean isIdempotencyEnabled(HttpServletRequest request) {
		String flag = this.flags.get(request);
		if (flag == null) {
			return false;
		} else {
			return true;
		}
	}

	private void setIdempotencyProcessed(HttpServletRequest request) {
		this.flags.put(request, PROCESSED_STATE);
	}

	private boolean isIdempotencyUnprocessed(HttpServletRequest request) {
		String flag = this.flags.get(request);
		if (flag == null) {
			return false;
		} else {
			this.flags.remove(request);
			return !PROCESSED_STATE.equals(flag);
		}
	}

	/**
	 * The key is rebuilt in each callback, so it must come out the same every time; the cached
	 * wrapper body keeps the payload part stable. Example: method createOrder with trace id abc
	 * gives "Op(createOrder)TraceId(abc)Payloadhash(h)" followed by the bare hash numbers of the
	 * URI, query string and header values, with no separators. Without a trace id, a non-empty
	 * session id is used if one is available.
	 */
	private String keyOf(HttpServletRequest request, Object handler) throws IOException {
		StringBuilder idempotencyKeySb = new StringBuilder();

		idempotencyKeySb.append(String.format("Op(%s)", nameOf(handler)));

		String traceId = request.getHeader("X-B3-TraceId");
		
		if (traceId != null && !"".equals(traceId)) {
			idempotencyKeySb.append(String.format("TraceId(%s)", traceId));

		}
		else
		{
			// attempt to read the SessionId
			try {
				String sessionId = sessionProvider.getSessionId();
				if (sessionId != null && !"".equals(sessionId)) {
					idempotencyKeySb.append(String.format("SessionId(%s)", sessionId));
				}	
			} catch (RuntimeException e) {
				// A missing session id only leaves it out of the key; the request still proceeds.
				logger.warn("IdempotencyInterceptor:Unable to obtain session Id: {}", e);
				// ignore it
			}
		}
			
		idempotencyKeySb.append(String.format("Payloadhash(%s)", payloadOf(request).hashCode()));
		
		appendHash(idempotencyKeySb, request.getRequestURI());
		
		appendHash(idempotencyKeySb, request.getQueryString());
		
		// Only header values are joined, with commas, in getHeaderNames order. Names are not
		// included, and getHeader gives just the first value of a repeated header.
		appendHash(idempotencyKeySb, getHeaders(request));
		
		return idempotencyKeySb.toString();
	}

	/**
	 * Null, empty and whitespace-only values add nothing, so an absent query string leaves the key
	 * unchanged.
	 */
	private void appendHash(StringBuilder idempotencyKeySb, String value) {
		if (StringUtils.hasText(value)) {
			idempotencyKeySb.append(value.hashCode());
		}
	}
	
	private String getHeaders(HttpServletRequest request) {
		return Collections.list(request.getHeaderNames())
				.stream()
				.map(request::getHeader)
				.collect(Collectors.joining(","));
	}

	private String payloadOf(HttpServletRequest request) throws IOException {

		// getNativeRequest walks the wrapper chain, so this finds the MultReadRequestWrapper even
		// beneath other wrappers. It is present only when MultReadFilter ran earlier.
		MultReadRequestWrapper wrapper = (WebUtils.getNativeRequest(request, MultReadRequestWrapper.class));
		if (wrapper != null) {
			return wrapper.getBody();
		}

		throw new RuntimeException("Fitler and RequestWrapper have failed.");
	}

	private boolean isEnabled(String key) {
		boolean enabled = false;
	    try {
	    	Map<String, IdempotencyOperationConfig> operations = idempotencyCoreConfig.getOperations();
			IdempotencyOperationConfig operation = operations.get(key);
			// A missing entry or a disabled entry gives false, and any exception while reading the
			// config also leaves false.
			enabled = (operation == null || !operation.isEnabled()) ? false : true;
			logger.debug("Idempotency Config: idempotency.operations.{}.enabled is {}", key, enabled);
		} catch(Exception e) {
			logger.debug("Idempotency Config: Unable to read idempotency.operations.{}.enabled. default = false. exception = {}", key, e);
		}
	    return enabled;
	}

	private String nameOf(Object handler) {

		// Static resources and unmatched handlers get fixed names, so they count as enabled only
		// if the config has entries under those exact strings.
		if (handler instanceof HandlerMethod) {
			return ((HandlerMethod)handler).getMethod().getName();
		}

		if (handler instanceof ResourceHttpRequestHandler) {
			return "Static resource request";
		}

		return "No handling method found";
	}
}
