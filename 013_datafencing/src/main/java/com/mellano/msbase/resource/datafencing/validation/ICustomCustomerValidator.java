package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents a custom customer validator
 */
public interface ICustomCustomerValidator extends IValidation {

}
