/*
 * Turns on Spring Retry's annotation support, registers the named retry settings bundle bound from
 * properties under "retries", and supplies one listener that logs the start of each retry
 * operation, each failed attempt and its end.
 */
package com.mellano.msbase.concurrency.config;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.RetryCallback;
import org.springframework.retry.RetryContext;
import org.springframework.retry.RetryListener;
import org.springframework.retry.annotation.EnableRetry;

@EnableRetry
@Configuration
public class RetryConfig {
	Logger LOGGER = LoggerFactory.getLogger(this.getClass());

	@Bean
	@ConfigurationProperties(prefix = "retries")
	public IRetriesConfigurationBundle retriesConfigurationBundle() {
		return new RetriesConfigurationBundle();
	}

	/**
	 * @return An array of RetryListener that will be used as callbacks in RetryTemplate
	 */
	@Bean
	public List<RetryListener> retryListeners() {
		RetryListener retryListener = new RetryListener() {
			// Returning true lets the retry operation go ahead.
			@Override
			public <T, E extends Throwable> boolean open(RetryContext retryContext, RetryCallback<T, E> retryCallback) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("onOpen retry:'{}'", retryContext.getRetryCount());
				return true;
			}

			@Override
			public <T, E extends Throwable> void onError(RetryContext context, RetryCallback<T, E> callback,
						Throwable throwable) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Retryable method {} threw {} th exception {}", context.getAttribute("context.name"),
						context.getRetryCount(), throwable.toString());
			}

			@Override
			public <T, E extends Throwable> void close(RetryContext context, RetryCallback<T, E> callback,
						Throwable throwable) {
				LOGGER.debug("Finished retryable method {}", context.getAttribute("context.name"));
			}
		};
		// A one-element immutable list, so every consumer of this bean shares the single listener.
		return Collections.singletonList(retryListener);
	}
}
