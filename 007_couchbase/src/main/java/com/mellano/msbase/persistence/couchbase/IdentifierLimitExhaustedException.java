/*
 * Unchecked, so methods can throw it without a throws clause; the four constructors mirror
 * RuntimeException's message and cause variants.
 */
package com.mellano.msbase.persistence.couchbase;

public class IdentifierLimitExhaustedException extends RuntimeException {
    public IdentifierLimitExhaustedException() {
    }

    public IdentifierLimitExhaustedException(String message) {
        super(message);
    }

    public IdentifierLimitExhaustedException(String message, Throwable cause) {
        super(message, cause);
    }

    public IdentifierLimitExhaustedException(Throwable cause) {
        super(cause);
    }
}
