/*
 * Lock map that EtagRequestMapper fills from an If-Match value and writes onto outgoing Feign
 * requests; the handler does all the work. The no-argument constructor turns lock-value checking
 * and quoting off.
 */
package com.mellano.msbase.resource.lock.implementation;

import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForGatewayRequest;

public class OptimisticLocksForGatewayRequest extends OptimisticLocksHandler implements
    IOptimisticLocksForGatewayRequest {

  public OptimisticLocksForGatewayRequest() {
    super(false);
  }

  public OptimisticLocksForGatewayRequest(boolean checkLockValEnabled) {
    super(checkLockValEnabled);
  }

  public OptimisticLocksForGatewayRequest(boolean checkLockValEnabled, boolean quotesEnabled) {
    super(checkLockValEnabled, quotesEnabled);
  }
}
