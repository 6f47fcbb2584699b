/*
 * Marker annotation, kept at runtime, that selects the methods the entity customization advice
 * wraps.
 */
package com.mellano.msbase.resource.entitycustomization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomizeEntity 
{
}
