/*
 * Supplies a linear backoff in which each retry waits its iteration number times factor, in the
 * given unit, held between lower and upper. Shorter constructors default factor to 1, lower to 0
 * and upper to Long.MAX_VALUE, and each of them sets the inherited backoff field.
 */
package com.mellano.msbase.persistence.couchbase.async.retrystrategy;

import com.couchbase.client.core.retry.reactor.Backoff;
import com.couchbase.client.core.retry.reactor.BackoffDelay;
import com.couchbase.client.core.retry.reactor.IterationContext;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class LinearRetryStrategy extends AbstractRetryStrategy {

	public LinearRetryStrategy(final TimeUnit timeUnit, final long upper, final long lower,
		final long factor) {
		backoff = LinearBackOff.linear(timeUnit, upper, lower, factor);
	}

	public LinearRetryStrategy(final TimeUnit timeUnit, final long upper, final long lower) {
		this(timeUnit, upper, lower, 1);
	}

	public LinearRetryStrategy(final TimeUnit timeUnit, final long upper) {
		this(timeUnit, upper,0);
	}

	public LinearRetryStrategy(final TimeUnit timeUnit) {
		this(timeUnit, Long.MAX_VALUE);
	}

	@Override
	public String toString() {
		return "Linear";
	}

	interface LinearBackOff extends Backoff {

		static Backoff linear(final TimeUnit timeUnit, final long upper, final long lower,
			final long factor) {
			return new Backoff() {

				// Keeps the last computed value only so toString can report it; every call to
				// apply overwrites it.
				long linearBackOff = 0;

				@Override
				public BackoffDelay apply(final IterationContext<?> context) {
					// The bounds are checked each time a delay is requested, not at construction,
					// so a lower value above upper fails only when a retry first asks for its
					// delay.
					if (lower > upper ) {
						throw new IllegalArgumentException("The lower value must be smaller or equal to the upper value!");
					}
					// Example with factor 2, lower 5 and upper 20: iteration 1 gives 2, which is
					// raised to 5; iteration 4 gives 8; iteration 12 gives 24, which is cut to 20.
					linearBackOff = (context.iteration() * factor);
					if(linearBackOff < lower) {
						return new BackoffDelay(Duration.ofMillis(timeUnit.toMillis(lower)));
					} else if(linearBackOff > upper ) {
						return new BackoffDelay(Duration.ofMillis(timeUnit.toMillis(upper)));
					}
					return new BackoffDelay(Duration.ofMillis(timeUnit.toMillis(linearBackOff)));
				}

				@Override
				public String toString() {
					return "Backoff{linear=" + linearBackOff + "ms}";
				}
			};
		}
	}
}
