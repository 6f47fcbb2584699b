/*
 * Declares the RetryProvider bean customerEventsRetries for the provider name "customerEvents";
 * the events controller injects it by that bean name.
 */
package com.mellano.example.ms.events;

import com.mellano.msbase.concurrency.retry.RetryProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The named retry settings of the example (retries.providers.customerEvents.*).
 */
@Configuration
public class RetryProviders {

	@Bean
	public RetryProvider customerEventsRetries() {
		return new RetryProvider("customerEvents");
	}
}
