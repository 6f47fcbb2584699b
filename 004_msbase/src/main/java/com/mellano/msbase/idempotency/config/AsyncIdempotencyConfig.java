/*
 * Registers the beans for asynchronous idempotency on Spring Cloud Stream with the Kafka binder.
 * These include the property holders, the keeper factory and updater, a binding rebalance
 * listener, the woven aspect instance and, behind its own flag, the multi-version manager. The
 * config provider bean reads the bound async properties to choose between a bindings-based and a
 * topics-based provider.
 */
package com.mellano.msbase.idempotency.config;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyAsyncBindingsConfigProvider;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyAsyncTopicsConfigProvider;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyKeeperAspect;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyKeeperFactory;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyKeeperUpdater;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyRebalanceListener;
import com.mellano.msbase.async.idempotency.implementation.MultipleVersionsIdempotencyMgr;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyAsyncConfigProvider;

import org.aspectj.lang.Aspects;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.stream.binder.kafka.KafkaBindingRebalanceListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnExpression("${spring.cloud.stream.enabled:false} and (${idempotency.async.enabled:false} or ${idempotency.multiversions.asyncConsumer.enabled:false})")
public class AsyncIdempotencyConfig {

	@Bean
	public IdempotencyAsyncConfig idempotencyAsyncConfig() {
		return new IdempotencyAsyncConfig();
	}

	@Bean
	public IdempotencyKeeperFactory idempotencyKeeperFactory() {
		return new IdempotencyKeeperFactory();
	}

	@Bean
	public IIdempotencyKeeperUpdater idempotencyKeeperUpdater() {
		return new IdempotencyKeeperUpdater();
	}

	@Bean
	public KafkaBindingRebalanceListener idempotencyRebalanceListener() {
		return new IdempotencyRebalanceListener();
	}

	@Bean
	public IdempotencyKeeperAspect idempotencyKeeperAspect() {
		// Aspects.aspectOf returns the instance created by AspectJ weaving, so Spring exposes the
		// same object that advises the woven code rather than a second, unwoven one.
		return Aspects.aspectOf(IdempotencyKeeperAspect.class);
	}

	@Bean
	public MultipleVersionsIdempotencyConfig multipleVersionsIdempotencyConfig() {
		return new MultipleVersionsIdempotencyConfig();
	}

	@Bean
	@ConditionalOnProperty("idempotency.multiversions.asyncConsumer.enabled")
	public MultipleVersionsIdempotencyMgr multipleVersionsIdempotencyMgr() {
		return new MultipleVersionsIdempotencyMgr();
	}

	@Bean
	public IIdempotencyAsyncConfigProvider idempotencyAsyncConfigProvider(IdempotencyAsyncConfig config) {
		// Any entry under idempotency.async.bindings selects the bindings provider; otherwise the
		// topics provider is used, even when no topics are configured either.
		if (config.hasBindings()) {
			return new IdempotencyAsyncBindingsConfigProvider();
		}
		return new IdempotencyAsyncTopicsConfigProvider();
	}
}
