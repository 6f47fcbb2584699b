package com.mellano.msb.wrapper;

/**
 * Provides the session of the current caller.
 */
public interface ISessionProvider {

	/**
	 * @return the session id of the current caller
	 */
	String getSessionId();
}
