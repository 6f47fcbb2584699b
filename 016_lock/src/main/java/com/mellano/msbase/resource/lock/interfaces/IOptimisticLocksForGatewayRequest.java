/*
 * Optimistic-lock set for outgoing gateway requests, filled from If-Match text or per-resource
 * ETags and then written onto a Feign request template.
 */
package com.mellano.msbase.resource.lock.interfaces;

import feign.RequestTemplate;

public interface IOptimisticLocksForGatewayRequest {
    void setFromIfMatch(String data);

    void setFromIfMatchAllowStar(String data);

    void add(String resource, String etag);

    void addETagToFeignHeaders(RequestTemplate template);

    String get(String key);
}
