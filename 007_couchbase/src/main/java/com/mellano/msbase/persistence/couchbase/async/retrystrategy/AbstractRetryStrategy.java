package com.mellano.msbase.persistence.couchbase.async.retrystrategy;

import com.couchbase.client.core.msg.Request;
import com.couchbase.client.core.msg.Response;
import com.couchbase.client.core.retry.RetryAction;
import com.couchbase.client.core.retry.RetryReason;
import com.couchbase.client.core.retry.RetryStrategy;
import com.couchbase.client.core.retry.reactor.Backoff;
import com.couchbase.client.core.retry.reactor.BackoffDelay;
import com.couchbase.client.core.retry.reactor.IterationContext;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

/**
 * Retry strategy whose delay comes from the backoff its subclass sets, at most its upper bound. A
 * request is retried when it is idempotent or when the retry reason allows retrying
 * non-idempotent requests; the request timeout ends the retries.
 */
public abstract class AbstractRetryStrategy implements RetryStrategy {

	protected Backoff backoff;

	@Override
	public CompletableFuture<RetryAction> shouldRetry(final Request<? extends Response> request,
		final RetryReason reason) {
		if (request.idempotent() || reason.allowsNonIdempotentRetry()) {
			final BackoffDelay backoffDelay = backoff.apply(new RetryIterationContext(request.context().retryAttempts(),
				request.context().lastRetryDuration()));
			// The backoff's upper bound caps the delay (the exponential backoff reports it but goes past it)
			final Duration delay = backoffDelay.maxDelay() != null && backoffDelay.delay().compareTo(backoffDelay.maxDelay()) > 0
				? backoffDelay.maxDelay() : backoffDelay.delay();
			return CompletableFuture.completedFuture(RetryAction.withDuration(delay));
		}
		return CompletableFuture.completedFuture(RetryAction.noRetry());
	}

	/**
	 * Iteration handed to the backoff: the retries done so far and the last delay.
	 */
	static class RetryIterationContext implements IterationContext<Void> {

		private final long iteration;
		private final Duration lastBackoff;

		RetryIterationContext(final long iteration, final Duration lastBackoff) {
			this.iteration = iteration;
			this.lastBackoff = lastBackoff;
		}

		@Override
		public Void applicationContext() {
			return null;
		}

		@Override
		public long iteration() {
			return iteration;
		}

		@Override
		public Duration backoff() {
			return lastBackoff;
		}
	}
}
