/*
 * Sets the inherited backoff to a Couchbase reactor exponential backoff that starts at lower and
 * is capped at upper, both converted from the given unit to milliseconds. Shorter constructors
 * fill in defaults one step at a time: factor 2, lower 10, upper Long.MAX_VALUE.
 */
package com.mellano.msbase.persistence.couchbase.async.retrystrategy;

import com.couchbase.client.core.retry.reactor.Backoff;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class ExponentialRetryStrategy extends AbstractRetryStrategy {

	public ExponentialRetryStrategy(final TimeUnit timeUnit, final long upper, final long lower,
		final long factor) {
		// Math.toIntExact throws ArithmeticException when factor does not fit in an int.
		backoff = Backoff.exponential(durationOf(timeUnit, lower), durationOf(timeUnit, upper),
			Math.toIntExact(factor), false);
	}
	
	public ExponentialRetryStrategy(final TimeUnit timeUnit, final long upper, final long lower) {
		this(timeUnit, upper, lower, 2);
	}

	public ExponentialRetryStrategy(final TimeUnit timeUnit, final long upper) {
		this(timeUnit, upper,10);
	}

	public ExponentialRetryStrategy(final TimeUnit timeUnit) {
		this(timeUnit, Long.MAX_VALUE);
	}

	@Override
	public String toString() {
		return "Exponential";
	}

	/**
	 * TimeUnit.toMillis saturates rather than overflowing, so the Long.MAX_VALUE default stays
	 * Long.MAX_VALUE milliseconds.
	 */
	private Duration durationOf(final TimeUnit timeUnit, final long limit) {
		return Duration.ofMillis(timeUnit.toMillis(limit));
	}
}
