/*
 * Servlet filter that passes each request down the chain wrapped in a MultiReadHttpRequestWrapper
 * instead of the original request.
 */
package com.mellano.msbase.resource.policy.filter;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.filter.OncePerRequestFilter;

public class MultiReadHttpRequestFilter extends OncePerRequestFilter {

	@Override
	protected void doFilterInternal(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			FilterChain filterChain) throws ServletException, IOException {
		
		// Later filters and handlers see only the wrapper, while the response is passed on
		// unchanged.
		filterChain.doFilter(new MultiReadHttpRequestWrapper(httpServletRequest), httpServletResponse);
		
	}

}
