/*
 * Adapts a Brave Tracer to ITraceIdProvider by reading the trace id of whichever span is current
 * on the calling thread. Span creation and scoping are passed straight through to the tracer.
 */
package com.mellano.msbase.resource.handler.traceid;

import brave.Span;
import brave.Tracer;

import javax.inject.Inject;

import org.springframework.util.StringUtils;

public class TracerIdProvider implements ITraceIdProvider {
    @Inject
    Tracer tracer;

    @Override
    public String getTraceId() {
        String traceId = null;

        // Stays null when there is no current span, no context or an empty id string, which lets
        // callers such as the response filter skip the header.
        if(tracer.currentSpan()!=null
                &&  tracer.currentSpan().context()!=null
                && !StringUtils.isEmpty(tracer.currentSpan().context().traceIdString()))
            traceId = tracer.currentSpan().context().traceIdString();

        return traceId;
    }

    @Override
    public long getTraceIdLong(){
        // Zero stands for the absence of a current trace id.
        long traceId = 0;

        if(tracer.currentSpan()!=null
                &&  tracer.currentSpan().context()!=null
                && tracer.currentSpan().context().traceId()!=0)
            traceId = tracer.currentSpan().context().traceId();

        return traceId;
    }

    @Override
    public Span getCurrentSpan(){
        return tracer.currentSpan();
    }
    @Override
    public Span newTrace(){
        return tracer.newTrace();
    }


    @Override
    public Tracer.SpanInScope withSpanInScope(Span span){
        return tracer.withSpanInScope(span);
    }

}
