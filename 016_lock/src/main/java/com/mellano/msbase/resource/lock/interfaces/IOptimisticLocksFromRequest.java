/*
 * Optimistic-lock values taken from If-Match text, with or without the star wildcard, and then
 * looked up by key.
 */
package com.mellano.msbase.resource.lock.interfaces;

public interface IOptimisticLocksFromRequest {
    void setFromIfMatch(String ifMatchVal);

    void setFromIfMatchAllowStar(String ifMatchVal);

    String getValueSetFromIfMatch(String key, String nullableDefaultValue);

    String get(String nullableKey);

}
