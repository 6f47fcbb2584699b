/*
 * Contract for reducing a filter tree by removing or merging nested groups.
 */
package com.mellano.msbase.queryparameters;

public interface IFilterSimplifier {

	Filter flatten(Filter input);

}
