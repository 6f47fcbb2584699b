package com.mellano.msbase.queryparameters;

/**
 * This interface provide support to parse requested URL select attributes parameter to internal
 * entities.
 */
public interface ISelectAttributesParser {

	/**
	 * Parse parameter and build the internal representation.
	 * 
	 * @param parameterValue expected value
	 * 
	 * @return Return {@link SelectedAttributes} with list of all attributes found  
	 */
	SelectedAttributes parse(String parameterValue);

}
