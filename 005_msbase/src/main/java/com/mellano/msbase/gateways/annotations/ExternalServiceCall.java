package com.mellano.msbase.gateways.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ExternalServiceCall -
 * All API calls which are calling external services should be annotated by this annotation
 */

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalServiceCall {
}
