/*
 * Checks the "fields" query parameter once per request, before the request reaches a controller.
 * Requests pass straight through when filtering is disabled, the parameter is absent, or it is the
 * bare root path "$". Any other value is validated, and a rejected value is answered with the
 * validation's status and body instead of continuing the chain.
 */
package com.mellano.msbase.resource.filter.response.filter;

import com.mellano.msbase.resource.filter.response.config.JsonPathConfiguration;
import com.mellano.msbase.resource.filter.response.interfaces.IJsonPathInputValidation;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.web.filter.OncePerRequestFilter;

public class JsonPathRequestFilter extends OncePerRequestFilter {

    @Inject
    IJsonPathInputValidation jsonPathInputValidation;

    @Inject
    JsonPathConfiguration jsonPathConfiguration;

    @Override
    protected void doFilterInternal(HttpServletRequest httpServletRequest,
                                    HttpServletResponse httpServletResponse,
                                    FilterChain filterChain) throws ServletException, IOException {
        String jsonPath = httpServletRequest.getParameter("fields");
        // A null parameter or "$" selects the whole resource, so no validation is run for it.
        if (this.jsonPathConfiguration.isDisable() || jsonPath == null || "$".equals(jsonPath)) {
            filterChain.doFilter(httpServletRequest, httpServletResponse);
        } else {
            // A non-null validation result means the json path is invalid
            ResponseEntity<String> validationResult = jsonPathInputValidation.validate(jsonPath);
            if (validationResult != null) {
                // sendError ends the request here; the chain is not invoked, so neither the
                // controller nor the response advice runs.
                httpServletResponse.sendError(validationResult.getStatusCodeValue(), validationResult.getBody());
            } else {
                filterChain.doFilter(httpServletRequest, httpServletResponse);
            }
        }
    }
}
