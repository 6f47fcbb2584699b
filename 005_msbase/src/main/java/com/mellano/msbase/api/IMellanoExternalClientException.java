package com.mellano.msbase.api;

/**
 * IMellanoExternalClientException -
 * For the use cases for errors that occur on the client side,
 * We would create our own exception which would implement IMellanoExternalClientException
 *
 */
public interface IMellanoExternalClientException {

    /**
     * http Status code associated with the error while calling the external resources
     */
    public int getHttpStatusCode();

    /**
     * return the error message from the external resources
     */
    public String getExternalMessageText();

    /**
     * return the error code from the external resources
     */
    public String getErrorCode();
}
