package com.mellano.msbase.resource.datafencing.helper;

/**
 * Tells whether the caller is anonymous and gives its id from token or header.
 */
public interface IAnonymousInformation {

    boolean isAnonymous();

    String anonymousId();
    
    String anonymousIdFromHeader();


}
