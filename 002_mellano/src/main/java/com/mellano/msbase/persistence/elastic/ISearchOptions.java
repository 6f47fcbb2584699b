package com.mellano.msbase.persistence.elastic;

/**
 * This interface will be used to add search options like pagination limits and offset.
 * the implementor may have the option to bring the results un-paged.
 */
public interface ISearchOptions {

	/**
	 * Offset and limit are boxed Integers, so null can leave paging unset.
	 */
	Integer getOffset();
	Integer getLimit();

	ISearchCondition getCondition();

	IAggregations getAggregations();

	void setOffset(Integer offset);
	void setLimit(Integer limit);
	void setCondition(ISearchCondition condition);
	void setAggregations(IAggregations aggregations);
}
