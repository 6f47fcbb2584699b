/*
 * Feign request interceptor that can be set up from an If-Match value or from a set of
 * gateway-request optimistic locks.
 */
package com.mellano.msbase.resource.lock.interfaces;

import feign.RequestInterceptor;

public interface IEtagRequestMapper  extends RequestInterceptor {
    void setFromIfMatch(String ifMatchVal);

    void setOptimisticLocks(IOptimisticLocksForGatewayRequest optimisticLocks);
}
