/*
 * Adds the injected IdempotencyInterceptor to Spring MVC's interceptor registry so that its
 * callbacks run around handler calls.
 */
package com.mellano.msbase.idempotency.filterinterceptor;

import javax.inject.Inject;

import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

public class IdempotencyInterceptorConfigurer extends WebMvcConfigurerAdapter {

	@Inject
	private IdempotencyInterceptor interceptor;

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(interceptor);
    }
}
