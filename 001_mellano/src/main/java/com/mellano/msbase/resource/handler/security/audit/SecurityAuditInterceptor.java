package com.mellano.msbase.resource.handler.security.audit;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Audits each request the MVC dispatcher serves: once it is complete, logs its method, URI, the
 * caller's principal (when the request carries one) and the response status.
 */
public class SecurityAuditInterceptor implements HandlerInterceptor {

    private static final Logger LOGGER = LoggerFactory.getLogger(SecurityAuditInterceptor.class);

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
            Exception ex) {
        if (LOGGER.isInfoEnabled()) {
            final Principal principal = request.getUserPrincipal();
            LOGGER.info("Security audit: method={} uri={} principal={} status={}", request.getMethod(),
                    request.getRequestURI(), principal != null ? principal.getName() : "-", response.getStatus());
        }
    }
}
