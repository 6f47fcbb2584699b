package com.mellano.msbase.queryparameters;

/**
 * This interface provides support to build requested URL filter parameter from internal
 * entities.
 */
public interface IFilterParameterBuilder {

	/**
	 * Build filter parameter from an internal representation.
	 * 
	 * @param filter
	 * 
	 * @return Filter parameters representation
	 */
	String buildFilterParameter(Filter filter);
	
}
