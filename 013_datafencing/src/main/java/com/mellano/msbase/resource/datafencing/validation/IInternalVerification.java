package com.mellano.msbase.resource.datafencing.validation;

/**
 * Boxed result; a null would throw NullPointerException when unboxed in a condition.
 */
public interface IInternalVerification {

    /**
     * Confirm if the context is internal, otherwise false
     * @return if confirmed
     */
    Boolean isInternal();

}
