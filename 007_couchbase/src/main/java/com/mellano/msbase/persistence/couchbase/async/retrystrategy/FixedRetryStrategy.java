/*
 * Sets the inherited backoff to a Couchbase reactor fixed backoff, so every retry waits the same
 * upper amount, converted to milliseconds.
 */
package com.mellano.msbase.persistence.couchbase.async.retrystrategy;

import com.couchbase.client.core.retry.reactor.Backoff;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class FixedRetryStrategy extends AbstractRetryStrategy {

	public FixedRetryStrategy(final TimeUnit timeUnit, final long upper) {
		backoff = Backoff.fixed(Duration.ofMillis(timeUnit.toMillis(upper)));
	}

	@Override
	public String toString() {
		return "Fixed";
	}
}
