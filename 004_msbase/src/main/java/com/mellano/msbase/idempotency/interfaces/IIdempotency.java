/*
 * Declares idempotency operations keyed by a version string: one returns a three-state Status, two
 * set it.
 */
package com.mellano.msbase.idempotency.interfaces;

public interface IIdempotency {

    enum Status {
        UNPROCESSED,
        INPROGRESS,
        PROCESSED
    }

    Status tryProcess(String version);

    void markAsUnprocessed(String version);

    void markAsProcessed(String version);

}
