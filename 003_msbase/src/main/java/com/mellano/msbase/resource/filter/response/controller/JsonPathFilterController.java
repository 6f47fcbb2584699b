/*
 * Filters each response body the advice sees before it is written, using the client's "fields"
 * query parameter. The body and parameter go to the injected filter service, and whatever it
 * returns is written instead. Bodies pass through unchanged when configuration disables filtering
 * or the status is outside 2xx. A filter failure either becomes an unchecked exception or falls
 * back to the original body, depending on configuration, and filtering time is logged at debug
 * level.
 */
package com.mellano.msbase.resource.filter.response.controller;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathException;
import com.mellano.msbase.resource.filter.response.exceptions.JsonPathRuntimeException;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathFilterResponse;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.MethodParameter;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.http.server.ServletServerHttpResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@ControllerAdvice
public class JsonPathFilterController implements ResponseBodyAdvice<Object> {

    private final Logger logger = LoggerFactory.getLogger(JsonPathFilterController.class);

    private final IJsonPathFilterResponse jsonPathFilterResponse;
    private final JsonPathConfiguration jsonPathConfiguration;

    public JsonPathFilterController(IJsonPathFilterResponse jsonPathFilterResponse,
                                    JsonPathConfiguration jsonPathConfiguration) {
        this.jsonPathFilterResponse = jsonPathFilterResponse;
        this.jsonPathConfiguration = jsonPathConfiguration;
    }

    @Override
    public boolean supports(MethodParameter methodParameter, Class<? extends HttpMessageConverter<?>> aClass) {
        // Returning true applies the advice to every handler method and every message converter,
        // so the checks inside beforeBodyWrite alone decide whether filtering happens.
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter methodParameter,
                                  MediaType mediaType, Class<? extends HttpMessageConverter<?>> aClass,
                                  ServerHttpRequest serverHttpRequest, ServerHttpResponse serverHttpResponse) {
        // This check comes first, so a disabled configuration skips even reading the request and
        // response.
        if (this.jsonPathConfiguration.isDisable()) {
            return body;
        }
        // The method name only appears in the debug log; a null method gives an empty name rather
        // than failing.
        String apiName = methodParameter.getMethod() == null? "": methodParameter.getMethod().getName();
        // The casts rely on Spring supplying the servlet-backed request and response types; a
        // missing parameter yields null, which is still handed to the filter service.
        String jsonPathFilter = ((ServletServerHttpRequest)serverHttpRequest).getServletRequest().getParameter("fields");
        // For example, a 201 passes the range check below and is filtered, while a 404 error body
        // is returned untouched.
        int status = ((ServletServerHttpResponse)serverHttpResponse).getServletResponse().getStatus();
        // Only successful (2xx) responses are filtered
        if (status < 200 || status > 299) {
            return body;
        }
        Object filteredObject;
        // The start instant is taken on every filtered request but only read when debug logging is
        // on.
        Instant start = Instant.now();
        try {
            filteredObject = this.jsonPathFilterResponse.filterResponse(jsonPathFilter, body);
        } catch (JsonPathException e) {
            // beforeBodyWrite declares no checked exceptions, so failing the request means
            // wrapping the checked exception in JsonPathRuntimeException; otherwise the unfiltered
            // body is returned.
            if (this.jsonPathConfiguration.isFailRequestUponFilterFailure()) {
                throw new JsonPathRuntimeException("Failed to filter response.", e);
            }
            return body;
        }
        // The end time and formatted message are computed only inside this check, so they cost
        // nothing when debug logging is off.
        if (logger.isDebugEnabled()) {
            Instant finish = Instant.now();
            long timeElapsed = Duration.between(start, finish).toMillis();
            logger.debug(String.format("Total time (ms) to filter response for api <%s> is: <%d>. Requested filter is: <%s>",
                                        apiName, timeElapsed, jsonPathFilter));
        }
        return filteredObject;
    }

}
