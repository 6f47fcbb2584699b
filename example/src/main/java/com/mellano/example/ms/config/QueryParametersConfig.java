package com.mellano.example.ms.config;

import com.mellano.msbase.queryparameters.Parameters;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The host's side of the query parameters: handlers receive a filled Parameters.
 */
@Configuration
public class QueryParametersConfig implements WebMvcConfigurer {

	private final ObjectProvider<Parameters> parametersProvider;

	public QueryParametersConfig(ObjectProvider<Parameters> parametersProvider) {
		this.parametersProvider = parametersProvider;
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		resolvers.add(new ParametersArgumentResolver(parametersProvider));
	}

}
