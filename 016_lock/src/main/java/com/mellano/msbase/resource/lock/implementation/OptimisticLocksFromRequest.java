/*
 * Handler subtype for IOptimisticLocksFromRequest that adds no behaviour of its own; its
 * no-argument constructor disables lock-value checking and quoting.
 */
package com.mellano.msbase.resource.lock.implementation;

import com.mellano.msbase.resource.lock.interfaces.IOptimisticLocksFromRequest;

public class OptimisticLocksFromRequest extends OptimisticLocksHandler implements
    IOptimisticLocksFromRequest {
  public OptimisticLocksFromRequest() {
    super(false);
  }

  public OptimisticLocksFromRequest(boolean checkLockValEnabled) {
    super(checkLockValEnabled);
  }

  public OptimisticLocksFromRequest(boolean checkLockValEnabled, boolean quotesEnabled) {
    super(checkLockValEnabled, quotesEnabled);
  }

}
