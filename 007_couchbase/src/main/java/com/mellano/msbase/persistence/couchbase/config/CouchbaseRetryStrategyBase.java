/*
 * Turns a strategy name plus optional millisecond bounds into a Couchbase RetryStrategy.
 * getRetryStrategy switches on the name and delegates to one protected builder per kind. Each
 * builder treats -1 in a long bound as unset and picks a constructor with fewer arguments. The
 * fields are mutable, so each call builds a new strategy from the values current at that moment.
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msbase.persistence.couchbase.async.retrystrategy.ExponentialRetryStrategy;
import com.mellano.msbase.persistence.couchbase.async.retrystrategy.FixedRetryStrategy;
import com.mellano.msbase.persistence.couchbase.async.retrystrategy.LinearRetryStrategy;
import com.couchbase.client.core.retry.RetryStrategy;

import java.util.concurrent.TimeUnit;

public class CouchbaseRetryStrategyBase implements ICouchbaseRetryStrategy {

    /**
     * Defaults to the exponential strategy; intervalGrowth starts at -1, the unset marker.
     */
    protected String strategy = "exponential";
    protected long upperBound = 100L;
    protected long lowerBound = 10L;
    protected long intervalGrowth = -1;
    protected int maxAttempts = 10;

    public String getStrategy() {
        return strategy;
    }

    public void setStrategy(String retryStrategy) {
        this.strategy = retryStrategy;
    }

    public long getUpperBound() {
        return upperBound;
    }

    public void setUpperBound(long upperBound) {
        this.upperBound = upperBound;
    }

    public long getLowerBound() {
        return lowerBound;
    }

    public void setLowerBound(long lowerBound) {
        this.lowerBound = lowerBound;
    }

    public long getIntervalGrowth() {
        return intervalGrowth;
    }

    public void setIntervalGrowth(long intervalGrowth) {
        this.intervalGrowth = intervalGrowth;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    /**
     * Matches case-sensitively: "Linear" falls to default and yields null, and a null strategy
     * makes the String switch throw NullPointerException.
     */
    public RetryStrategy getRetryStrategy() {
        switch (strategy){

            case "exponential":
                return getExponentialRetryStrategy();

            case "linear":
                return getLinearRetryStrategy();

            case "fixed":
                return getFixedDelayRetryStrategy();

            default: return null;
        }
    }

    /**
     * Uses upperBound as the fixed delay, falling back to 1 ms when it is -1.
     */
    protected RetryStrategy getFixedDelayRetryStrategy() {
        if (upperBound == -1) {
            return new FixedRetryStrategy(TimeUnit.MILLISECONDS, 1);
        }
        else {
            return new FixedRetryStrategy(TimeUnit.MILLISECONDS, upperBound);
        }
    }

    /**
     * Picks the widest constructor whose arguments are all set. lowerBound is passed only when
     * upperBound is set, and intervalGrowth only when both are, so a set growth with lowerBound at
     * -1 is dropped.
     */
    protected RetryStrategy getLinearRetryStrategy() {

        if (upperBound != -1 && lowerBound != -1 && intervalGrowth != -1) {
            return new LinearRetryStrategy(TimeUnit.MILLISECONDS, upperBound, lowerBound, intervalGrowth);
        }
        else if (upperBound != -1 && lowerBound != -1) {
            return new LinearRetryStrategy(TimeUnit.MILLISECONDS, upperBound, lowerBound);
        }
        else if (upperBound != -1) {
            return new LinearRetryStrategy(TimeUnit.MILLISECONDS, upperBound);
        }
        else {
            return new LinearRetryStrategy(TimeUnit.MILLISECONDS);
        }
    }

    /**
     * With the defaults (100, 10, -1) the second branch runs, giving new
     * ExponentialRetryStrategy(MILLISECONDS, 100, 10).
     */
    protected RetryStrategy getExponentialRetryStrategy() {

        if (upperBound != -1 && lowerBound != -1 && intervalGrowth != -1) {
            return new ExponentialRetryStrategy(TimeUnit.MILLISECONDS, upperBound, lowerBound, intervalGrowth);
        }
        else if (upperBound != -1 && lowerBound != -1) {
            return new ExponentialRetryStrategy(TimeUnit.MILLISECONDS, upperBound, lowerBound);
        }
        else if (upperBound != -1) {
            return new ExponentialRetryStrategy(TimeUnit.MILLISECONDS, upperBound);
        }
        else {
            return new ExponentialRetryStrategy(TimeUnit.MILLISECONDS);
        }
    }

}
