/*
 * Keeps the inherited exponential strategy but allows 30 attempts with millisecond bounds of 500
 * and 1000.
 */
package com.mellano.msbase.persistence.couchbase.config;

public class GetAsyncLockCouchbaseRetryStrategy extends CouchbaseRetryStrategyBase {
    public GetAsyncLockCouchbaseRetryStrategy() {
        this.setMaxAttempts(30);
        this.setLowerBound(500L);
        this.setUpperBound(1000L);
    }
}
