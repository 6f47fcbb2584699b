/*
 * Supplies a no-op keeper updater so that code depending on IIdempotencyKeeperUpdater still finds
 * a bean when the async configuration is inactive.
 */
package com.mellano.msbase.idempotency.config;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msbase.async.idempotency.implementation.NoopIdempotencyKeeperUpdater;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AsyncIdempotencyDisabledConfig {

	/**
	 * With no type given, the check uses the method's return type, so this registers only when no
	 * other IIdempotencyKeeperUpdater definition exists at evaluation time.
	 */
	@ConditionalOnMissingBean
	@Bean
	public IIdempotencyKeeperUpdater noopIdempotencyKeeperUpdater() {
		return new NoopIdempotencyKeeperUpdater();
	}
}
