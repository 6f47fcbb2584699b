package com.mellano.msbase.queryparameters.propagation.properties;

import java.util.List;

/**
 * QueryParamsPropagation configuration
 */
public interface IQueryParamsPropagationConfiguration {
	/**
	 * Get query param for propagation
	 *
	 * @return list of params
	 */
	List<String> getParameters();

	/**
	 * Query Parameters propagation key
	 *
	 * @return key
	 */
	String getKey();

	/**
	 * Propagation enabled
	 * 
	 * @return true if enabled
	 */
	boolean isEnabled();
}
