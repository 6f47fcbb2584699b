/*
 * Runs on each Feign response. If the current thread asked for the response headers to be kept, it
 * flattens them into the shared accessor. It then always passes the response to the etag mapper
 * and returns the response unchanged.
 */
package com.mellano.msbase.resource.header.implementation;

import com.mellano.msbase.resource.header.interfaces.IHeadersAccessor;
import com.mellano.msbase.resource.header.interfaces.IResponseMapper;
import com.mellano.msbase.resource.lock.interfaces.IEtagResponseMapper;

import feign.Response;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class ResponseMapper implements IResponseMapper {

    @Inject
    IHeadersAccessor headersAccessor;

    @Inject
    IEtagResponseMapper etagResponseMapper;

    @Override
    public Response map(Response response, Type paramType) {
        if (headersAccessor.isRetainResponseHeaders()) {
            headersAccessor.set(mapHeaders(response));
            // The flag is reset, so only one response is captured per request for it. The captured
            // map goes into the same slot the request interceptor reads, so a capture nobody reads
            // would be sent on this thread's next request.
            headersAccessor.setRetainResponseHeaders(false);
        }
        // also map the etag of the response
        etagResponseMapper.map(response, paramType);
        return response;
    }

    private Map<String, String> mapHeaders(Response response) {
        Map<String, String> headers = new HashMap<>();
        for (String headerName : response.headers().keySet()) {
            // A header with several values is joined with commas, so ["a", "b"] becomes "a,b".
            String value = ((Collection<String>) response.headers().get(headerName)).stream().collect(Collectors.joining(","));
            headers.put(headerName, value);
        }
        return headers;
    }

}
