package com.mellano.msb.async.interfaces.idempotency;

/**
 * Point of no return of an idempotent message: the step after which the message counts as
 * handled and the idempotency keeper offset moves on.
 */
public enum PONR {
    /** The message counts as handled once it is consumed. */
    CONSUMING,
    /** The message counts as handled once its first database write runs. */
    DB_TRANSACTION
}
