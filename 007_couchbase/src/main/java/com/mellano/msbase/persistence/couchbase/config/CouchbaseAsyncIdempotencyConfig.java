/*
 * Exposes the AspectJ-woven async idempotency aspect as a Spring bean, only when both
 * spring.cloud.stream.enabled and idempotency.async.enabled are present and not "false".
 */
package com.mellano.msbase.persistence.couchbase.config;

import com.mellano.msbase.persistence.couchbase.idempotency.CouchbaseAsyncIdempotencyAspect;

import org.aspectj.lang.Aspects;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(value = { "spring.cloud.stream.enabled" , "idempotency.async.enabled"})
public class CouchbaseAsyncIdempotencyConfig {

	@Bean
	public CouchbaseAsyncIdempotencyAspect couchbaseAsyncIdempotencyAspect() {
		// aspectOf returns the instance AspectJ created, so Spring injects into that same
		// singleton instead of building a second one.
		return Aspects.aspectOf(CouchbaseAsyncIdempotencyAspect.class);
	}

}
