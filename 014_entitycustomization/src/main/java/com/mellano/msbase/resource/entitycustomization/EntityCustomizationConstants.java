/*
 * Name fragments joined with the target class's simple name to form script names.
 */
package com.mellano.msbase.resource.entitycustomization;

public interface EntityCustomizationConstants 
{
    String JAVA_SCRIPT_SUFFIX = "Extension";
    String VALIDATE_JAVA_SCRIPT_PREFIX = "validate";
}
