package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents a custom anonymous validator
 */
public interface ICustomAnonymousValidator extends IValidation {

}
