package com.mellano.msbase.queryparameters;

/**
 * This Interface provides an internal representation of client requested URL query parameters 
 */

public interface IQueryParam {
	SortFields getSortFields();

	void setSortFields(SortFields sortFields);

	PaginationInfo getPaginationInfo();

	void setPaginationInfo(PaginationInfo paginationInfo);

	/**
	 * The root is typed as a group, so a single condition must be wrapped in a group to be stored.
	 */
	FilterGroup getFilterConditions();

	void setFilterConditions(FilterGroup filterConditions);
}
