/*
 * Converts a parameter map to one propagated string and back.
 */
package com.mellano.msbase.queryparameters.propagation.filter.helper;

import java.util.Map;

public interface IPropagationFilterHelper {
	String convert(Map<String, String> allParameters);
	
	Map<String, String> convert(String propagatedParameters);
}
