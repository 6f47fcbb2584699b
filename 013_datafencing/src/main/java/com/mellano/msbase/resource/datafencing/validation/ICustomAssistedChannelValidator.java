package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents a custom assisted channel validator
 */
public interface ICustomAssistedChannelValidator extends IValidation {

}
