package com.mellano.msb.resources.interfaces.dataconsistency;

/**
 * Lock key to lock value map, filled from an If-Match header or by the caller, and written out
 * as an ETag.
 *
 * @param <T> the headers type the ETag is added to
 */
public interface IOptimisticLocksBase<T> {

    /**
     * Fills the map from an If-Match value of the form key=value,key=value. Null, empty and "*"
     * are refused.
     */
    void setFromIfMatch(String ifMatchVal);

    /**
     * Same as setFromIfMatch, but a null, empty or "*" value is ignored.
     */
    void setFromIfMatchAllowStar(String ifMatchVal);

    /**
     * The value If-Match gave for the key; a null default can yield null.
     */
    String getValueSetFromIfMatch(String key, String nullableDefaultValue);

    String get(String nullableKey);

    void add(String lockKey, String newLockVal);

    /**
     * Adds the ETag built from the map to the headers (a new one when null) and returns them.
     */
    T addETagToHeaders(T headers);

    /**
     * The ETag value built from the map; empty when it holds no values.
     */
    String getEtagAsString();
}
