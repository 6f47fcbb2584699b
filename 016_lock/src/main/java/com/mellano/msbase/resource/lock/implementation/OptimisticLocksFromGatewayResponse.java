/*
 * Lock map that EtagResponseMapper fills from a gateway response's ETag header. getEtagAsString
 * rebuilds the header text from the parsed pairs through the handler. The no-argument constructor
 * disables lock-value checking and quoting.
 */
package com.mellano.msbase.resource.lock.implementation;

import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromGatewayResponse;

public class OptimisticLocksFromGatewayResponse extends OptimisticLocksHandler
    implements IOptimisticLocksFromGatewayResponse {

  public OptimisticLocksFromGatewayResponse() {
    super(false);
  }

  public OptimisticLocksFromGatewayResponse(boolean checkLockValEnabled) {
    super(checkLockValEnabled);
  }

  public OptimisticLocksFromGatewayResponse(boolean checkLockValEnabled, boolean quotesEnabled) {
    super(checkLockValEnabled, quotesEnabled);
  }

  @Override
  public String getEtagAsString() {
    return super.buildEtagValue();
  }
}
