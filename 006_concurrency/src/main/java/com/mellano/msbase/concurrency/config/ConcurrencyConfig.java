/*
 * Spring configuration that binds the "concurrency" properties, builds the thread-pool wrapper
 * from them, and exposes the wrapper's pool as the msbThreadPool executor that MsbTaskExecutor
 * injects by qualifier.
 */
package com.mellano.msbase.concurrency.config;

import com.mellano.msbase.concurrency.IMsbTaskExecutor;
import com.mellano.msbase.concurrency.impl.MsbTaskExecutor;
import com.mellano.msbase.concurrency.impl.ThreadPoolWrapper;

import java.util.concurrent.Executor;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.concurrent.DelegatingSecurityContextExecutor;

@Configuration
@EnableConfigurationProperties
public class ConcurrencyConfig {
	/**
	 * Binding fills this bean before ThreadPoolWrapper receives it, so the wrapper's init sees the
	 * configured values.
	 */
	@Bean
	@ConfigurationProperties(prefix = "concurrency")
	public ConcurrencyConfigurationProperties concurrencyConfigurationProperties() {
		return new ConcurrencyConfigurationProperties();
	}

	

	/**
	 * @return instance of IMsbTaskExecutor to be used by msbTaskExecutor to get access to executors
	 */
	@Bean
	public IMsbTaskExecutor getConcurrentTasksExecutor() {
		return new MsbTaskExecutor();
	}

	/**
	 * @return A ThreadPoolWrapper whose ThreadPoolTaskExecutor is wrapped with a security executor
	 */
	@Bean
	public ThreadPoolWrapper threadPoolWrapper() {
		return new ThreadPoolWrapper();
	}

	@Bean
	public Executor msbThreadPool(ThreadPoolWrapper threadPoolWrapper) {
		// DelegatingSecurityContextExecutor carries the submitting thread's Spring Security
		// context into each pooled task.
		Executor securityAwareExecutor = new DelegatingSecurityContextExecutor(
				threadPoolWrapper.getThreadPoolTaskExecutor());
		return securityAwareExecutor;
	}
	
}
