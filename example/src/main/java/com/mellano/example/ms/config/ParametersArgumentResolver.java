package com.mellano.example.ms.config;

import com.mellano.msbase.queryparameters.Parameters;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Hands a resource handler a new Parameters bean filled from the current request's filter, sort,
 * paging and fields query parameters.
 */
public class ParametersArgumentResolver implements HandlerMethodArgumentResolver {

	private final ObjectProvider<Parameters> parametersProvider;

	public ParametersArgumentResolver(ObjectProvider<Parameters> parametersProvider) {
		this.parametersProvider = parametersProvider;
	}

	@Override
	public boolean supportsParameter(MethodParameter parameter) {
		return Parameters.class.equals(parameter.getParameterType());
	}

	@Override
	public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
			NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
		Parameters parameters = parametersProvider.getObject();
		parameters.setHttpServletRequest(webRequest.getNativeRequest(HttpServletRequest.class));
		return parameters;
	}

}
