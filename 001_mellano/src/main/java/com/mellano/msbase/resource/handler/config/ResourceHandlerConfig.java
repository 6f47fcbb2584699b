package com.mellano.msbase.resource.handler.config;

import com.mellano.msbase.resource.handler.security.audit.SecurityAuditInterceptor;
import com.mellano.msbase.resource.handler.traceid.TraceIdFilter;
import com.mellano.msbase.resource.handler.traceid.TracerIdProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * This class is the Spring configuration of resource-handler
 * <br>
 * The autowired beans that are defined here are:<br>  
 *  <li> TraceIdFilter  </li><br>
*  <li> ResourceHandlerInterceptorConfigurer </li><br>
*  <li> TracerIdProvider  </li><br>
*  <li> SecurityAuditInterceptor </li><br>
 */

@Configuration
public class ResourceHandlerConfig {

    /**
     * This interceptor must be a bean so that it can be injected into
     * ResourceHandlerInterceptorConfigurer.
     */
    @Bean
    public SecurityAuditInterceptor getSecurityAuditnterceptor() {
        return new SecurityAuditInterceptor();
    }

    /**
     * This configurer registers the interceptor with Spring MVC. Without this bean the interceptor
     * is never called.
     */
    @Bean
    public ResourceHandlerInterceptorConfigurer getResourceHandlerInterceptorConfigurer() {
        return new ResourceHandlerInterceptorConfigurer();
    }

    @Bean
    public TracerIdProvider getTracerIdProvider() {
        return new TracerIdProvider();
    }

    @Bean
    public TraceIdFilter getTraceIdFilter() {
        return new TraceIdFilter();
    }

}
