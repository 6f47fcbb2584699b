/*
 * Unchecked base type for multiple-versions idempotency errors;
 * DuplicateMultiVersionMessageException extends it, so catching this type also catches those
 * duplicates.
 */
package com.mellano.msbase.async.idempotency.exception;

public class MultiVersionIdempotencyException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public MultiVersionIdempotencyException(String message, Throwable cause) {
    super(message, cause);
  }

  public MultiVersionIdempotencyException(String message) {
    super(message);
  }

  public MultiVersionIdempotencyException(Throwable cause) {
    super(cause);
  }

  public MultiVersionIdempotencyException() {
  }

}
