/*
 * Exposes the strategy name, the bounds, the growth and the attempt count as mutable settings, and
 * builds a Couchbase RetryStrategy from them.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.couchbase.client.core.retry.RetryStrategy;

public interface ICouchbaseRetryStrategy {

    String getStrategy();

    void setStrategy(String retryStrategy);

    long getUpperBound();

    void setUpperBound(long upperBound);

    long getLowerBound();

    void setLowerBound(long lowerBound);

    long getIntervalGrowth();

    void setIntervalGrowth(long intervalGrowth);

    int getMaxAttempts();

    void setMaxAttempts(int maxAttempts);

    RetryStrategy getRetryStrategy();
}
