/*
 * Feign request interceptor type that RequestHeadersInterceptor implements; it adds no methods.
 */
package com.mellano.msbase.resource.header.interfaces;

import feign.RequestInterceptor;

@SuppressWarnings("PMD.ImplicitFunctionalInterface")
public interface IRequestHeadersInterceptor extends RequestInterceptor {

}
