/*
 * Unchecked exception for idempotency keeper failures, such as AsyncIdempotencyUtils finding no
 * payload from which to derive a message type.
 */
package com.mellano.msbase.async.idempotency.exception;

/**
 * General idempotency keeper exception.
 */
public class IdempotencyKeeperException extends RuntimeException{
  
  private static final long serialVersionUID = 1L;

  public IdempotencyKeeperException(String message, Throwable cause) {
    super(message, cause);
  }

  public IdempotencyKeeperException(String message) {
    super(message);
  }

  public IdempotencyKeeperException(Throwable cause) {
    super(cause);
  }

  public IdempotencyKeeperException() {
  }

}
