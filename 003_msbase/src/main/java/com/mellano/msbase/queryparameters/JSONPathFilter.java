/*
 * Holds one JSONPath filter expression as a Filter that can only be combined by OR. or() wraps
 * this filter and the argument in a new FilterGroup tagged Operation.OR_JSONPATH, whose symbol is
 * a comma. and() logs an error and throws UnsupportedOperationException, so callers building
 * combined JSONPath filters must use or() only.
 */
package com.mellano.msbase.queryparameters;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONPathFilter implements Serializable, Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(JSONPathFilter.class);

    private static final long serialVersionUID = 1L;

    /**
     * Stays null when the no-argument constructor is used, and nothing here checks it.
     */
    private String jsonPathFilterExpression;

    public JSONPathFilter() {
        // Default constructor
    }

    public JSONPathFilter(String jsonPathFilterExpression) {
        this.jsonPathFilterExpression = jsonPathFilterExpression;
    }

    public String getJsonPathFilterExpression() {
        return jsonPathFilterExpression;
    }

    public void setJsonPathFilterExpression(String jsonPathFilterExpression) {
        this.jsonPathFilterExpression = jsonPathFilterExpression;
    }

    @Override
    public Filter and(Filter filter) {
        String errorMessage = "Logical AND operation is not supported in JSONPath expression";
        LOGGER.error(errorMessage);
        throw new UnsupportedOperationException(errorMessage);
    }

    @Override
    public Filter or(Filter filter) {
        FilterGroup group = new FilterGroup(Operation.OR_JSONPATH);
        // This filter is added first and the argument second, so the group keeps that order.
        group.addFilter(this);
        group.addFilter(filter);
        return group;
    }

    @Override
    public String toString() {
        return "JSONPathFilter{" +
                "jsonPathFilterExpression='" + jsonPathFilterExpression + '\'' +
                '}';
    }
}
