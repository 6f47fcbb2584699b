/*
 * Tags HTTP responses with the current trace id. Each response is wrapped so that setting a status
 * or sending an error adds the X-DOX-TraceId header, taken from the injected ITraceIdProvider,
 * before the request goes on down the chain.
 */
package com.mellano.msbase.resource.handler.traceid;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.springframework.web.filter.OncePerRequestFilter;

public class TraceIdFilter extends OncePerRequestFilter   {

    @Inject
    private ITraceIdProvider traceIdProvider;

    private static final String TRACE_ID_HEADER_NAME = "X-DOX-TraceId";

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {

        // A response that never sets a status explicitly and sends no error gets no header. Each
        // setStatus call adds another header value rather than replacing the earlier one.
        HttpServletResponseWrapper wrapper = new HttpServletResponseWrapper(response){
            @Override
            public void setStatus(int sc) {
                super.setStatus(sc);
                handleTraceId();
            }

            @Override
            public void sendError(int sc, String msg) throws IOException {
                // The header is added before super.sendError because sending an error commits the
                // response, and headers added after that are dropped.
                handleTraceId();
                super.sendError(sc, msg);
            }

            @Override
            public void sendError(int sc) throws IOException {
                handleTraceId();
                super.sendError(sc);
            }

            private void handleTraceId(){
                String traceId = traceIdProvider.getTraceId();
                if(traceId !=null)
                    response.addHeader(TRACE_ID_HEADER_NAME,traceId);
            }
        };

        filterChain.doFilter(request,wrapper);
    }
}
