package com.mellano.msb.async.interfaces.idempotency;

/**
 * Moves the idempotency keeper offset to the message being handled.
 */
public interface IIdempotencyKeeperUpdater {

    /**
     * Updates the idempotency keeper offset with the current message.
     */
    void updateIdempotencyKeeperOffset();
}
