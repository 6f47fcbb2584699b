package com.mellano.msbase.resource.datafencing.validation;

/**
 * Represents the context an anonymous validator receives
 */
public interface IAnonymousContext {

    /**
     * Is the anonymous user
     * @return Is the anonymous user
     */
    Boolean getAnonymous();

    /**
     * Was id taken from the header
     * @return Was id taken from the header
     */
    Boolean getFromHeader();

}
