package com.mellano.msbase.resource.handler.config;

import com.mellano.msbase.resource.handler.security.audit.SecurityAuditInterceptor;

import javax.inject.Inject;

import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

/*
 * This class used for register resourceHandlerInterceptor  
 * this is a Spring MVC configuration class, see {@link WebMvcConfigurerAdapter}
 */
public class ResourceHandlerInterceptorConfigurer extends WebMvcConfigurerAdapter {
    
    @Inject
    private SecurityAuditInterceptor interceptor;
    
    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        
        // The interceptor is added without path patterns, so it applies to every request the
        // registry serves.
        registry.addInterceptor(interceptor);
    
    }
    
}
