package com.mellano.msbase.resource.datafencing.validation;

/**
 * Returns boxed Boolean, so callers unboxing a null result get NullPointerException.
 */
public interface ICsrVerification {

    /**
     * Confirm if the context comes from a CSR
     * @return if confirmed
     */
    Boolean isCsr();

    /**
     * Confirm if the context came from an assisted user
     * @return if confirmed
     */
    Boolean isAssistedUser();
}
