/*
 * Servlet filter that, on each request, collects the configured query parameters that carry a
 * value. It passes them to the propagation service and then continues the chain. Parameter names
 * come from the bound propagation properties; the service merges them into the trace field under
 * the configured key.
 */
package com.mellano.msbase.queryparameters.propagation.filter;

import com.mellano.msb.resources.interfaces.propagation.IPropagationService;
import com.mellano.msbase.queryparameters.propagation.properties.IQueryParamsPropagationConfiguration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Filter for propagating the configured query params of the request to sleuth
 */
@Component
@Order
@ConditionalOnProperty("com.mellano.msb.propagation.enabled")
public class QueryParamsPropagationFilter implements Filter {

	@Inject
	private IQueryParamsPropagationConfiguration queryParamsPropagationConfiguration;

	@Inject
	private IPropagationService propagationService;

	@Override
	public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
			final FilterChain filterChain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) servletRequest;
		Map<String, String> params = new HashMap<>();

		// getParameter returns only the first value of a repeated name; names that are absent or
		// empty, as in "?tenant=", are left out of the map.
		queryParamsPropagationConfiguration.getParameters().forEach(param -> {
			String value = req.getParameter(param);
			if (!StringUtils.isEmpty(value)) {
				params.put(param, value);
			}
		});

		// With no matches the service is not called, so any already propagated values stay as they
		// were. The chain still runs in both cases.
		if (!CollectionUtils.isEmpty(params)) {
			propagationService.propagate(params);
		}
		filterChain.doFilter(servletRequest, servletResponse);
	}
}
