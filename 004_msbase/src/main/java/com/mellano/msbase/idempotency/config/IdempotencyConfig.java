/*
 * Registers the core idempotency beans: a Couchbase-backed store, a status updater, a servlet
 * filter, an interceptor with its configurer, and the woven aspect. Spring Retry is enabled so
 * that retry annotations on beans take effect. While building the store, it pushes the configured
 * TTL into the Couchbase helper, but only when some operation or message is configured.
 */
package com.mellano.msbase.idempotency.config;

import com.mellano.msbase.idempotency.asyncmessaging.IdempotencyAspect;
import com.mellano.msbase.idempotency.filterinterceptor.IdempotencyInterceptor;
import com.mellano.msbase.idempotency.filterinterceptor.IdempotencyInterceptorConfigurer;
import com.mellano.msbase.idempotency.filterinterceptor.MultReadFilter;
import com.mellano.msbase.idempotency.implementation.couchbase.IdempotencyCouchbase;
import com.mellano.msbase.idempotency.implementation.couchbase.IdempotencyStatusUpdater;
import com.mellano.msbase.idempotency.implementation.couchbase.IdempotencyTTLKey;
import com.mellano.msbase.idempotency.interfaces.IIdempotency;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyStatusUpdater;
import com.mellano.msbase.persistence.couchbase.IIdempotencyCouchbaseHelper;

import javax.servlet.Filter;

import org.aspectj.lang.Aspects;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.retry.annotation.EnableRetry;

@Configuration
@EnableRetry
public class IdempotencyConfig {
	private static final Logger logger = LoggerFactory.getLogger(IdempotencyConfig.class);

	@Bean
	public IdempotencyCoreConfig getIdempotencyCoreConfig() {
		return new IdempotencyCoreConfig();
	}

	@Bean
	public IIdempotency getIdempotency(IdempotencyCoreConfig idempotencyCoreConfig,
			IIdempotencyCouchbaseHelper idempotencyCouchbaseHelper) {
		// Both maps empty means nothing is configured and the helper's ttl is left untouched; for
		// example, one operation entry with ttl 3600 leads to setTtl with the class name and 3600.
		if (!idempotencyCoreConfig.isEmpty()) {
			// The key is the fully qualified class name, so any reader of this ttl must look it up
			// with the same string.
			String ttlKey = IdempotencyTTLKey.class.getName();
			int ttlValue = idempotencyCoreConfig.getTtl();
			idempotencyCouchbaseHelper.setTtl(ttlKey, ttlValue);
			logger.info("Idempotency ttl = {}", ttlValue);
		}
		return new IdempotencyCouchbase();
	}

	@Bean
	public IIdempotencyStatusUpdater idepotencyStatusUpdater() {
		return new IdempotencyStatusUpdater();
	}

	/**
	 * Spring Boot adds Filter beans to the servlet filter chain, applying them to all requests by
	 * default.
	 */
	@Bean
	public Filter getMultReadFilter() {
		return new MultReadFilter();
	}

	@Bean
	public IdempotencyInterceptor getIdempotencyInterceptor() {
		return new IdempotencyInterceptor();
	}

	@Bean
	public IdempotencyInterceptorConfigurer getIdempotencyInterceptorConfigurer() {
		return new IdempotencyInterceptorConfigurer();
	}

	@Bean
	public IdempotencyAspect idempotencyAspect() {
		// Returns the AspectJ-created instance so that injection reaches the aspect actually
		// applied to woven code.
		return Aspects.aspectOf(IdempotencyAspect.class);
	}
}
