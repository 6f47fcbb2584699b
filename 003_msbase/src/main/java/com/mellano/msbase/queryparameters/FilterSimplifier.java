/*
 * Rewrites a filter tree toward a flat OR of AND groups by making one local rewrite at a time and
 * then calling flatten again on the result. Non-group nodes pass through, an empty group becomes
 * null, and a group with a single child is replaced by that child, flattened. Under AND, the first
 * child group that is AND is merged in, and the first that is OR is distributed. Under OR, a
 * nested OR is merged, and an AND child that holds further groups is flattened and swapped in.
 * Groups with any other operation, such as OR_JSONPATH, are returned unchanged.
 */
package com.mellano.msbase.queryparameters;

import java.util.List;

/**
 * Simplify the filter tree by removing unneeded nodes
 * e.g.
 *  (AND (OR Filter))     ===> Filter
 *  (AND (OR A B) C )     ===>  (OR (AND A C) (AND B C))
 */
public class FilterSimplifier implements IFilterSimplifier {

    @Override
    public Filter flatten(final Filter input) {  // NOPMD cyclomatic complexity    	
    	
        if (!FilterGroup.class.isAssignableFrom(input.getClass())) {
            return input;
        }
    	
        FilterGroup inputFilterConditions = (FilterGroup) input;
    	
        List<Filter> filters = inputFilterConditions.getFilters();
        if (filters.size() == 0) {
            // An empty group yields null, so callers get null for a filter with no conditions.
            return null;
        }
        if (filters.size() == 1) {
            return flatten(filters.get(0));
        }

        // Only the first matching child is rewritten before recursing, and the recursion handles
        // the rest, e.g. AND[A, AND[B, C], OR[D, E]] first becomes AND[A, B, C, OR[D, E]].
        if (inputFilterConditions.getOperation() == Operation.AND) {
            for (Filter filter : filters) {
                if (FilterGroup.class.isAssignableFrom(filter.getClass())) {
                    FilterGroup child = (FilterGroup) filter;
                    if (child.getOperation() == Operation.AND) {
                        FilterGroup res = flattenChildOfSameOperator(inputFilterConditions, child, Operation.AND);
                        return flatten(res);
                    } else if (child.getOperation() == Operation.OR) {
                        FilterGroup res = flattenOrUnderAnd(inputFilterConditions, child);
                        return flatten(res);
                    }
                }
            }
        } else if (inputFilterConditions.getOperation() == Operation.OR) {
            for (Filter filter : filters) {
                if (FilterGroup.class.isAssignableFrom(filter.getClass())) {
                    FilterGroup child = (FilterGroup) filter;
                    if (child.getOperation() == Operation.OR) {
                        FilterGroup res = flattenChildOfSameOperator(inputFilterConditions, child, Operation.OR);
                        return flatten(res);
                    } else if (child.getOperation() == Operation.AND) {
                        // An AND child made only of leaves is already in its final form and is
                        // left alone; only one that contains groups is flattened.
                        boolean multiLevel = false;
                        for (Filter grandChild : child.getFilters()) {
                            if (grandChild instanceof FilterGroup) {
                                multiLevel = true;
                                break;
                            }
                        }
                        if (multiLevel) {
                            Filter flattened = flatten(child);
                            // Getting the same object back means nothing changed, so the loop
                            // moves to the next child; rebuilding and recursing here would produce
                            // the same tree again without end.
                            if (flattened == child) {
                                continue;
                            }
                            FilterGroup res = new FilterGroup(Operation.OR);
                            for (Filter f : filters) {
                                if (f != child) {
                                	res.addFilter(f);
                                    continue;
                                }
                                res.addFilter(flattened);
                            }
                            return flatten(res);
                        }
                    }
                }
            }
        }
        return inputFilterConditions;
    }

    /**
     * Splices the child's children in place of the child and keeps sibling order, e.g. OR[A, OR[B,
     * C], D] becomes OR[A, B, C, D].
     */
    private FilterGroup flattenChildOfSameOperator(FilterGroup parent, FilterGroup child, Operation operation) {
        FilterGroup res = new FilterGroup(operation);
        for (Filter sibling : parent.getFilters()) {
            if (sibling != child) {
            	res.addFilter(sibling);
                continue;
            }
            for (Filter grandchild : child.getFilters()) {
            	res.addFilter(grandchild);
            }
        }
        return res;
    }

    /**
     * Distributes AND over OR: each OR branch gets its own AND group holding all other siblings
     * plus that branch, e.g. AND[A, OR[B, C], D] becomes OR[AND[A, D, B], AND[A, D, C]]; the
     * sibling objects are shared between the new groups, not copied.
     */
    private FilterGroup flattenOrUnderAnd(FilterGroup parent, FilterGroup child) {
        FilterGroup res = new FilterGroup(Operation.OR);
        for (Filter grandchild : child.getFilters()) {
            FilterGroup newChild = new FilterGroup(Operation.AND);
            for (Filter sibling : parent.getFilters()) {
                if (sibling != child) {
                	newChild.addFilter(sibling);
                }
            }
            newChild.addFilter(grandchild);
            res.addFilter(newChild);
        }
        return res;
    }

}
