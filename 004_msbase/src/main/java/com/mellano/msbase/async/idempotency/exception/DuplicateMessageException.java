package com.mellano.msbase.async.idempotency.exception;

/**
 * Signals a message the idempotency keeper has already handled; the stream listener aspect
 * catches it and skips the message.
 */
public class DuplicateMessageException extends IdempotencyKeeperException {
  private static final long serialVersionUID = 1L;

  public DuplicateMessageException(String message) {
    super(message);
  }
}
