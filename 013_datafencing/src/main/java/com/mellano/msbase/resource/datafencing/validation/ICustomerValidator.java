package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents the customer validator
 */
public interface ICustomerValidator extends IValidation {

}
