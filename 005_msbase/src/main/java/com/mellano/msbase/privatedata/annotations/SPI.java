/*
 * Labels a method, field or parameter with a marker kept at runtime for reflection, carrying one
 * optional string value.
 */
package com.mellano.msbase.privatedata.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface SPI
{
  String value() default "";
}
