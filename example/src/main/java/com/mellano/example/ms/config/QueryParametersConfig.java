/*
 * Registers itself as a Spring MVC argument resolver, so each handler parameter of type Parameters
 * is filled by asking the container for a Parameters bean and setting the current servlet request
 * on it. The lookup happens on each resolution, so the bean's scope decides whether each request
 * gets a new object.
 */
package com.mellano.example.ms.config;

import com.mellano.msbase.queryparameters.Parameters;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The host's side of the query parameters: handlers receive a new Parameters bean filled from the
 * current request's filter, sort, paging and fields query parameters.
 */
@Configuration
public class QueryParametersConfig implements WebMvcConfigurer, HandlerMethodArgumentResolver {

	/**
	 * Resolved on each use, not once at startup, so a Parameters bean with a narrower scope can be
	 * fetched for each request.
	 */
	private final ObjectProvider<Parameters> parametersProvider;

	public QueryParametersConfig(ObjectProvider<Parameters> parametersProvider) {
		this.parametersProvider = parametersProvider;
	}

	@Override
	public void addArgumentResolvers(List<HandlerMethodArgumentResolver> resolvers) {
		resolvers.add(this);
	}

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		// Only the exact type Parameters matches; a parameter of a subclass is not resolved here.
		return Parameters.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		Parameters parameters = parametersProvider.getObject();
		// getNativeRequest returns null when the native request is not an HttpServletRequest.
		parameters.setHttpServletRequest(webRequest.getNativeRequest(HttpServletRequest.class));
		return parameters;
	}

}
