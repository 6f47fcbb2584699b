/*
 * Wires query-parameter propagation onto Brave tracing, active only when
 * com.mellano.msb.propagation.enabled is present and not "false". It binds the propagation
 * properties and creates the service and the helper that turns a parameter map into one string and
 * back. It also replaces the primary propagation factory so the configured key travels as an extra
 * trace field. The servlet filter feeds request parameters to the service, which writes them under
 * that key.
 */
package com.mellano.msbase.queryparameters.propagation.config;

import brave.propagation.B3Propagation;
import brave.propagation.ExtraFieldPropagation;
import brave.propagation.Propagation;

import com.mellano.msb.resources.interfaces.propagation.IPropagationService;
import com.mellano.msbase.queryparameters.propagation.filter.helper.IPropagationFilterHelper;
import com.mellano.msbase.queryparameters.propagation.filter.helper.impl.PropagationFilterHelper;
import com.mellano.msbase.queryparameters.propagation.properties.IQueryParamsPropagationConfiguration;
import com.mellano.msbase.queryparameters.propagation.properties.impl.QueryParamsPropagationConfiguration;
import com.mellano.msbase.queryparameters.propagation.service.impl.PropagationServiceImpl;

import java.util.Collections;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

/**
 * Configuration for propagation service
 */
@Configuration
@ConditionalOnProperty("com.mellano.msb.propagation.enabled")
public class QueryParamsPropagationConfig {

	@Bean
	public IPropagationService propagationService() {
		return new PropagationServiceImpl();
	}

	@Bean
	public IPropagationFilterHelper propagationFilterHelper() {
		return new PropagationFilterHelper();
	}

	/**
	 * Binds the properties under com.mellano.msb.propagation, such as the key and the parameter
	 * list that the filter and service read.
	 */
	@Bean
	@ConfigurationProperties(prefix = "com.mellano.msb.propagation")
	public IQueryParamsPropagationConfiguration queryParamsPropagationConfiguration() {
		return new QueryParamsPropagationConfiguration();
	}

	/**
	 * Marked primary so it wins over other Propagation.Factory beans. It keeps B3 headers and adds
	 * the key as an extra field under both the "baggage-" and "baggage_" prefixes. For a key of
	 * "qp", both baggage-qp and baggage_qp are accepted.
	 */
	@Primary
	@Bean
	public Propagation.Factory sleuthPropagation(
			IQueryParamsPropagationConfiguration queryParamsPropagationConfiguration) {
		// The key is read once, when the factory bean is built, so a later change to the property
		// does not reach this factory.
		final String sleuthKey = queryParamsPropagationConfiguration.getKey();
		ExtraFieldPropagation.FactoryBuilder factoryBuilder = ExtraFieldPropagation.newFactoryBuilder(B3Propagation.FACTORY);
		return factoryBuilder.addPrefixedFields("baggage-", Collections.singleton(sleuthKey))
				.addPrefixedFields("baggage_", Collections.singleton(sleuthKey)).build();
	}
}
