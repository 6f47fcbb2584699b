package com.mellano.msbase.idempotency.asyncmessaging;

/**
 * Business Processing interface for the idempotency functionalities
 */
@Deprecated(since = "6.5.0")
public interface IIdempotencyAspectPostProcessing {
    <T> void execute(T message) throws Throwable;
}
