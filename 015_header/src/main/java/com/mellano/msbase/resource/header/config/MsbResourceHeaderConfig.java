/*
 * Registers the header accessor, the request interceptor and the response mapper as Spring beans,
 * each built by a plain constructor call. The interceptor and the mapper get the accessor through
 * field injection. With the default singleton scope they therefore share one accessor instance,
 * and its thread-local fields keep each thread's data separate.
 */
package com.mellano.msbase.resource.header.config;

import com.mellano.msbase.resource.header.implementation.HeadersAccessor;
import com.mellano.msbase.resource.header.implementation.RequestHeadersInterceptor;
import com.mellano.msbase.resource.header.implementation.ResponseMapper;
import com.mellano.msbase.resource.header.interfaces.IHeadersAccessor;
import com.mellano.msbase.resource.header.interfaces.IRequestHeadersInterceptor;
import com.mellano.msbase.resource.header.interfaces.IResponseMapper;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@SuppressWarnings("PMD.ImplicitFunctionalInterface")
@Configuration
public class MsbResourceHeaderConfig {

    @Bean
    public IHeadersAccessor headersAccessor() {
        return new HeadersAccessor();
    }

    @Bean
    public IRequestHeadersInterceptor requestHeadersInterceptor() {
        return new RequestHeadersInterceptor();
    }

    @Bean
    public IResponseMapper responseMapper() {
        return new ResponseMapper();
    }
}
