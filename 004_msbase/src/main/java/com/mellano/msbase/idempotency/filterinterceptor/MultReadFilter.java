/*
 * Wraps each request in MultReadRequestWrapper before passing it down the chain, so the body is
 * read once and cached. IdempotencyInterceptor can then find the wrapper to hash the payload while
 * handlers still read the body normally.
 */
package com.mellano.msbase.idempotency.filterinterceptor;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Enables making multiple  HttpServletRequest getInputStream() calls.
 */
public class MultReadFilter implements Filter {

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
        // The cast assumes an HTTP request.
        ServletRequest wrapper = new MultReadRequestWrapper((HttpServletRequest)request);
        chain.doFilter(wrapper, response);
	}

	@Override
	public void init(FilterConfig filterConfiguration) throws ServletException {
		// No configuration is required.
	}

	@Override
	public void destroy() {
		//Nothing to do here.
	}
}
