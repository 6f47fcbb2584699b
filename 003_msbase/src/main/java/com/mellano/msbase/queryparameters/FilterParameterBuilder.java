/*
 * Turns a filter tree back into the text of a filter parameter. Conditions become the field, the
 * operator symbol and the URL-encoded values separated by commas. Groups join their children with
 * the string form of their Operation. JSONPath filters are emitted as their stored expression.
 * buildFilterParameter dispatches on the node type and recurses through buildFromFilterGroup for
 * nested groups.
 */
package com.mellano.msbase.queryparameters;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class FilterParameterBuilder implements IFilterParameterBuilder {

    @Override
    public String buildFilterParameter(Filter filter) {

        if ( filter instanceof FilterGroup ) {
            return buildFromFilterGroup((FilterGroup) filter);
        } else if (filter instanceof  JSONPathFilter) {
            JSONPathFilter jsonPathFilter = (JSONPathFilter) filter;
            return jsonPathFilter.getJsonPathFilterExpression();
        }
        // Anything that is neither a group nor a JSONPath filter is cast to FilterCondition, so
        // any other Filter type throws ClassCastException here.
        return buildFromFilterCondition((FilterCondition) filter);
    }

    private String buildFromFilterGroup(FilterGroup filterGroup) {
        
    	if (filterGroup == null) {
            return "";
        }
        
    	StringBuilder filterBuilder = new StringBuilder();
        for (Filter filter : filterGroup.getFilters()) {
            if (filter instanceof FilterCondition) {
                FilterCondition condition = (FilterCondition) filter;
                filterBuilder.append(buildFromFilterCondition(condition));
            } else if (filter instanceof JSONPathFilter) {
                JSONPathFilter condition = (JSONPathFilter) filter;
                filterBuilder.append(condition.getJsonPathFilterExpression());
            } else if (filter instanceof FilterGroup) {
                FilterGroup partCondition = (FilterGroup) filter;
                // Only an OR group nested directly inside an AND group is bracketed; every other
                // nesting is written inline.
                if (filterGroup.getOperation() == Operation.AND && partCondition.getOperation() == Operation.OR) {
                    filterBuilder.append('(');
                    filterBuilder.append(buildFilterParameter(partCondition));
                    filterBuilder.append(')');
                } else {
                    filterBuilder.append(buildFilterParameter(partCondition));
                }
            } 
            // The separator is appended after every child, including the last one; the trailing
            // copy is cut off below.
            filterBuilder.append(filterGroup.getOperation().toString());
        }

        final String filterStr;
        if (filterBuilder.length() > 0) {
            // Removes exactly one trailing separator: if the operation prints as &, conditions
            // a==1 and b==2 build a==1&b==2&, which is cut to a==1&b==2.
            filterStr = filterBuilder.substring(0, filterBuilder.length() - filterGroup.getOperation().toString().length());
        } else {
            filterStr = "";
        }

        return filterStr;
    }

    private String buildFromFilterCondition(FilterCondition filterCondition) {

        if (filterCondition == null) {
            return "";
        }

        StringBuilder filterBuilder = new StringBuilder();

        filterBuilder.append(filterCondition.getFieldName());
        filterBuilder.append(filterCondition.getOperator().value());
        // The length of the field plus the operator, used later to tell whether any value was
        // appended.
        final int prefixLength = filterBuilder.length();
        
        for (String value : filterCondition.getValues()) {
        	
        	try {
        		// Each value is encoded on its own, so a comma inside a value becomes %2C and
        		// cannot be confused with the separator added next.
        		filterBuilder.append(URLEncoder.encode(value, StandardCharsets.UTF_8.toString()));
        	} catch (UnsupportedEncodingException e) {
        		throw new IllegalStateException(e);
        	}
        	
            filterBuilder.append(',');
        }

        // Drops the trailing comma; with an empty value list nothing was appended and the result
        // is only the field and the operator, e.g. name==.
        if (filterBuilder.length() > prefixLength) {
            filterBuilder.deleteCharAt(filterBuilder.length()-1);
        }
        return filterBuilder.toString();
    }
}
