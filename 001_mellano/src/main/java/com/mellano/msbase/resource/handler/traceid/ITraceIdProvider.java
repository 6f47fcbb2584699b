package com.mellano.msbase.resource.handler.traceid;

import brave.Span;

/**
 * Access to the current Brave trace; a missing trace reads as null or 0.
 */
public interface ITraceIdProvider {
    String getTraceId();
    long getTraceIdLong();
    Span newTrace();
    Span getCurrentSpan();
    void withSpanInScope(Span span);

}
