/*
 * Copies the headers stored for the current thread onto each outgoing Feign request, and can
 * optionally drop Transfer-Encoding and Content-Length. The headers are read through getAndClear,
 * which empties the store, so one stored map reaches only one request.
 */
package com.mellano.msbase.resource.header.implementation;

import com.mellano.msbase.resource.header.interfaces.IHeadersAccessor;
import com.mellano.msbase.resource.header.interfaces.IRequestHeadersInterceptor;

import feign.RequestTemplate;

import java.util.Map;

import javax.inject.Inject;

import org.springframework.beans.factory.annotation.Value;

public class RequestHeadersInterceptor implements IRequestHeadersInterceptor {

    @Inject
    IHeadersAccessor headersAccessor;

    // optional: when enabled, the Transfer-Encoding and Content-Length headers are not passed on.
    @Value("${headersAccessor.filterTransferEncoding:false}")
    private boolean filterTransferEncodingHeader;

    @Override
    public void apply(RequestTemplate template) {
        // The map is consumed even when some of its entries are filtered out below. A null result
        // means nothing was stored, and the request is left unchanged.
        Map<String, String> headers = headersAccessor.getAndClear();
        if (headers != null) {
            if (filterTransferEncodingHeader) {
                // Names are compared ignoring case, so with {content-length=42, X-Id=7} only X-Id
                // is added, with the value array ["7"].
                headers.keySet().stream().filter(header -> !"Transfer-Encoding".equalsIgnoreCase(header))
                        .filter(header -> !"Content-Length".equalsIgnoreCase(header))
                        .forEach(header -> template.header(header, new String[] {headers.get(header)}));
            }
            else {
                headers.keySet().stream()
                        .forEach(header -> template.header(header, new String[] {headers.get(header)}));

            }
        }
    }


}
