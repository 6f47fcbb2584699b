/*
 * Lists the data consistency modes; only EXTERNAL is not marked for removal.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

public enum DataConsistencyMode {
    @Deprecated(since = "6.11.0", forRemoval = true) INTERNAL,
    @Deprecated(since = "6.11.0", forRemoval = true) EMBEDDED,
    EXTERNAL
}
