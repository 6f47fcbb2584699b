/*
 * Receives a new idempotency Status for the given idempotency key.
 */
package com.mellano.msbase.idempotency.interfaces;

public interface IIdempotencyStatusUpdater {
    void update(String idempotencyKey, IIdempotency.Status status);
}
