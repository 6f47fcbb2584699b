package com.mellano.msbase.queryparameters;

import java.util.List;

/**
 * This interface provides support to parse requested URL filter parameter to internal
 * entities.
 */
public interface IFilterParameterParser {

	/**
	 * Parse filter parameter and build the internal representation.
	 * 
	 * @param filterValues
	 * 
	 * @return Filter tree
	 */
	Filter parseFilter(List<String> filterValues);

	/**
	 * Parse filter parameter and build the internal representation.
	 * 
	 * @param filterStr
	 * 
	 * @return Filter group
	 */
	Filter parseFilter(String filterStr);

}
