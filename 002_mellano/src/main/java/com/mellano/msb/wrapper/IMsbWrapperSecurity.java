package com.mellano.msb.wrapper;

import java.util.Map;

/**
 * Security information of the current request.
 */
public interface IMsbWrapperSecurity {

    /**
     * @return the security token of the current request
     */
    String getSecurityToken();

    /**
     * @return the headers of the current request
     */
    Map<String, Object> getHeaders();

    /**
     * @return the headers forwarded to downstream calls
     */
    Map<String, String> getForwardedHeaders();

    /**
     * @return the authorization claims of the request's initiator
     */
    Map<String, Object> getInitiatorAuthorizationClaims();
}
