package com.mellano.msb.async.interfaces.idempotency;

/**
 * Idempotency state of the message being handled.
 */
public interface IMessageInfo {

    /**
     * @return the point of no return of the current message
     */
    PONR getPonr();

    /**
     * @return true once the idempotency keeper offset was updated for the current message
     */
    boolean isKeeperOffsetUpdated();
}
