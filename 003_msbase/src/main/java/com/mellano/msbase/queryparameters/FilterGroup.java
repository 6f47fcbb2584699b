/*
 * Holds an ordered list of child filters joined by one Operation, forming the inner nodes of a
 * filter tree whose leaves are conditions or JSONPath filters. and() and or() never change this
 * group; they return a new group. If this group's operation already matches, its children are
 * copied into the new group; otherwise this group is nested inside it as one child. A JSONPath
 * operand is rejected by AND and routed into an OR_JSONPATH group by OR.
 */
package com.mellano.msbase.queryparameters;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterGroup implements Serializable, Filter {

	private static final Logger LOGGER = LoggerFactory.getLogger(FilterGroup.class);
	private static final long serialVersionUID = 1L;
	private final Operation operation;
	private transient List<Filter> filterList;
	
	public FilterGroup() {
		this(Operation.AND);
	}
	
	public FilterGroup(Operation operation) {
		this.operation = operation;
		filterList = new ArrayList<>();
	}

	public void addFilter(Filter filter) {
		filterList.add(filter);
	}

	/**
	 * Prepends, so the postfix parser, which pops the right operand before the left, can restore
	 * the operands' left-to-right order.
	 */
	void addFilterOnHead(Filter filter) { // used by FilterParameterParser#createFilterTree
		filterList.add(0, filter);
	}

	public List<Filter> getFilters() {
		return filterList;
	}

	public Operation getOperation() {
		return operation;
	}

	@Override
	public Filter and(Filter filter){
	   
		if (isJsonPathFilter(filter)) {
			String errorMessage = "Logical AND operation is not supported in JSONPath expression";
			LOGGER.error(errorMessage);
			throw new UnsupportedOperationException(errorMessage);
		}
		
		FilterGroup conditions;
		if (operation == Operation.AND) {
			conditions = new FilterGroup(Operation.AND);
			// Example: an AND group [A, B] joined with C by and() yields a new AND group [A, B, C]
			// instead of [[A, B], C].
			for (Filter existing : getFilters()) {
				conditions.addFilter(existing);
			}
		} else {
		   conditions = new FilterGroup(Operation.AND);
		   conditions.addFilter(this);
		}
		conditions.addFilter(filter);
		return conditions;
	}
	
	@Override
	public Filter or(Filter filter){
		
		if (isJsonPathFilter(filter)) {
			FilterGroup conditions = new FilterGroup(Operation.OR_JSONPATH);
			for (Filter existing : getFilters()) {
				conditions.addFilter(existing);
			}
			conditions.addFilter(filter);
			return conditions;
		}
	   
	   FilterGroup conditions;
	   if (operation == Operation.OR) {
		   conditions = new FilterGroup(Operation.OR);
		   for (Filter existing : getFilters()) {
			   conditions.addFilter(existing);
		   }
	   } else {
		   conditions = new FilterGroup(Operation.OR);
		   conditions.addFilter(this);
	   }
	   conditions.addFilter(filter);
	   return conditions;
	}
	
	@Override
	public String toString() {
		return filterList.toString();
	}

	/**
	 * Recursive: a group counts as JSONPath if any descendant at any depth is a JSONPathFilter.
	 */
	private boolean isJsonPathFilter(Filter filter) {

		if (filter instanceof JSONPathFilter) {
			return true;
		} else if (filter instanceof FilterGroup) {
			FilterGroup filterGroup = (FilterGroup) filter;
			return filterGroup.getFilters().stream().anyMatch(f -> isJsonPathFilter(f));
		} else {
			return false;
		}
	}

}
