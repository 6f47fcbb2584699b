/*
 * Signals that a message key was already handled by the multiple-versions check;
 * IdempotencyKeeperAspect catches it and skips the listener instead of failing.
 */
package com.mellano.msbase.async.idempotency.exception;

public class DuplicateMultiVersionMessageException extends MultiVersionIdempotencyException{
  private static final long serialVersionUID = 1L;

  public DuplicateMultiVersionMessageException(String message, Throwable cause) {
    super(message, cause);
  }

  public DuplicateMultiVersionMessageException(String message) {
    super(message);
  }

  public DuplicateMultiVersionMessageException(Throwable cause) {
    super(cause);
  }

  public DuplicateMultiVersionMessageException() {
  }
}
