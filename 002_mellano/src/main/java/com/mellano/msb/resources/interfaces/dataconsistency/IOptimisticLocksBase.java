package com.mellano.msb.resources.interfaces.dataconsistency;

/**
 * Lock key to lock value map, filled by the caller and written out as an ETag.
 *
 * @param <T> the headers type the ETag is added to
 */
public interface IOptimisticLocksBase<T> {

    void add(String lockKey, String newLockVal);

    /**
     * Adds the ETag built from the map to the headers (a new one when null) and returns them.
     */
    T addETagToHeaders(T headers);
}
