/*
 * Optimistic-lock set built from If-Match text, with a variant that accepts the star wildcard; it
 * is queried by key and output as Spring headers or one ETag string.
 */
package com.mellano.msbase.resource.lock.interfaces;

import org.springframework.http.HttpHeaders;

public interface IOptimisticLocksFromGatewayResponse {
    void setFromIfMatch(String data);

    void setFromIfMatchAllowStar(String data);

    String getValueSetFromIfMatch(String key, String nullableDefaultValue);

    String get(String nullableKey);

    HttpHeaders addETagToHeaders(HttpHeaders httpHeaders);

    String getEtagAsString();
}
