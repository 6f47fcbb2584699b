package com.mellano.msb.wrapper;

import java.util.Map;

/**
 * Security data of the caller of the current request, as the MSB wrapper supplies it.
 */
public interface IMsbWrapperSecurity {

	/**
	 * @return the caller's security token, as received
	 */
	String getSecurityToken();

	/**
	 * @return the headers of the current request, by name
	 */
	Map<String, Object> getHeaders();

	/**
	 * @return the headers to forward to the next calls, by name
	 */
	Map<String, String> getForwardedHeaders();

	/**
	 * @return the claims of the initiator's authorization token, by name
	 */
	Map<String, Object> getInitiatorAuthorizationClaims();
}
