/*
 * Lock map that exposes the handler's protected buildEtagValue as getEtagAsString, for example
 * returning a=1,b=2 for two locks with quotes off. Without flags, checking and quoting are off.
 */
package com.mellano.msbase.resource.lock.implementation;

import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksForResponse;

public class OptimisticLocksForResponse extends OptimisticLocksHandler
    implements IOptimisticLocksForResponse {
  public OptimisticLocksForResponse() {
    super(false);
  }

  public OptimisticLocksForResponse(boolean checkLockValEnabled) {
    super(checkLockValEnabled);
  }

  public OptimisticLocksForResponse(boolean checkLockValEnabled, boolean quotesEnabled) {
    super(checkLockValEnabled, quotesEnabled);
  }

  public String getEtagAsString() {
    return super.buildEtagValue();
  }
}
