package com.mellano.msbase.resource.handler.traceid;

import brave.Span;
import brave.Tracer;

/**
 * Access to the current Brave trace; a missing trace reads as null or 0.
 */
public interface ITraceIdProvider {
    String getTraceId();
    long getTraceIdLong();
    Span newTrace();
    Span getCurrentSpan();
    /** The caller closes the returned scope to put back the span that was current before. */
    Tracer.SpanInScope withSpanInScope(Span span);

}
