/*
 * Feign response mapper type that ResponseMapper implements; it adds no methods.
 */
package com.mellano.msbase.resource.header.interfaces;

import feign.ResponseMapper;

@SuppressWarnings("PMD.ImplicitFunctionalInterface")
public interface IResponseMapper extends ResponseMapper {

}
