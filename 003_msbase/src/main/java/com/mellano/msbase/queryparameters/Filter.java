/*
 * Common type for filter tree nodes, combinable with AND and OR.
 */
package com.mellano.msbase.queryparameters;

public interface Filter {
	
	Filter and(Filter filter);
	
	Filter or(Filter filter);

}
