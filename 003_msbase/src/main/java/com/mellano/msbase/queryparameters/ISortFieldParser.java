package com.mellano.msbase.queryparameters;

import java.util.List;

/**
 * This interface provide support to parse requested URL sort parameter to internal
 * entities.
 */
public interface ISortFieldParser {

	/**
	 * Parse parameter and build the internal representation.
	 * 
	 * @param parameterValue List of expected values
	 * 
	 * @return Return {@link SortFields} with list of all sort fields found  
	 */
	SortFields parseSortParameterValue(List<String> parameterValue);

	/**
	 * Parse parameter and build the internal representation.
	 * 
	 * @param parameterValue expected value
	 * 
	 * @return Return {@link SortFields} with list of all sort fields found
	 */
	SortFields parseSortParameterValue(String parameterValue);

}
