/*
 * Feign response mapper that also exposes an ETag string and a gateway-response optimistic-lock
 * set.
 */
package com.mellano.msbase.resource.lock.interfaces;

import feign.ResponseMapper;

public interface IEtagResponseMapper extends ResponseMapper {
    String getETag();

    IOptimisticLocksFromGatewayResponse getOptimisticLocks();
}
