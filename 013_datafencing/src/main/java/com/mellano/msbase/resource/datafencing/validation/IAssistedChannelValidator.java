package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents the assisted channel validator
 */
public interface IAssistedChannelValidator extends IValidation {

}
