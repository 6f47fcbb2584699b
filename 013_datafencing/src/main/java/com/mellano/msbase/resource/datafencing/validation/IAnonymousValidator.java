package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents the anonymous validator
 */
public interface IAnonymousValidator extends IValidation {

    /**
     * Anonymous validation logic
     * @param customerId
     * @param context
     */
    void validateCustomer(String customerId, IAnonymousContext context);

}
