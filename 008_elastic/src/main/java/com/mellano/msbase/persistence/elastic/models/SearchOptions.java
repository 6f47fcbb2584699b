/*
 * Mutable holder for one search request's paging window, filter condition and aggregations. The
 * no-arg constructor leaves all four null, and the setters fill them in.
 */
package com.mellano.msbase.persistence.elastic.models;

import com.mellano.msbase.persistence.elastic.IAggregations;
import com.mellano.msbase.persistence.elastic.ISearchCondition;
import com.mellano.msbase.persistence.elastic.ISearchOptions;

public class SearchOptions implements ISearchOptions {

    /**
     * Boxed Integers, so offset and limit can be null when they were never set. Callers must check
     * for null before unboxing.
     */
    private Integer offset;
    private Integer limit;
    /**
     * Root of a condition tree, which may be an And, Or or Not node wrapping further conditions.
     */
    private ISearchCondition condition;
    private IAggregations aggregations;

    public SearchOptions() {
    }

    public SearchOptions(Integer offset, Integer limit, ISearchCondition condition, IAggregations aggregations) {
        this.offset = offset;
        this.limit = limit;
        this.condition = condition;
        this.aggregations = aggregations;
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public ISearchCondition getCondition() {
        return condition;
    }

    public void setCondition(ISearchCondition condition) {
        this.condition = condition;
    }

    public IAggregations getAggregations() {
        return aggregations;
    }

    public void setAggregations(IAggregations aggregations) {
        this.aggregations = aggregations;
    }
}
