/*
 * Converts a parsed filter tree into search conditions by recursion. A group converts each member
 * and wraps them in an AND or OR condition. A leaf condition maps its operator to a term,
 * wildcard, regexp or range condition, and the negated operators wrap theirs in a NOT. The numeric
 * test on a value decides whether a term is sent as a number or a string, and it sets the last
 * flag of a range.
 */
package com.mellano.example.ms.search;

import com.mellano.msbase.persistence.elastic.ISearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.AndSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.CompareEnum;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NotSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.OrSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.PrimitiveSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.RangeSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.SearchTypeEnum;
import com.mellano.msbase.queryparameters.Filter;
import com.mellano.msbase.queryparameters.FilterCondition;
import com.mellano.msbase.queryparameters.FilterGroup;
import com.mellano.msbase.queryparameters.Operation;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Turns a parsed {@code filter} query parameter into Elasticsearch search conditions: AND/OR groups
 * stay groups, == / != become term conditions (several values: any of them), =@ / !@ wildcard
 * conditions, =~ / !~ regexp conditions and the comparisons range conditions. Values that read as
 * numbers are sent as numbers. JSONPath filters can't be searched.
 */
public final class FilterToSearchCondition {

	private FilterToSearchCondition() {
	}

	/**
	 * @return the condition, or null for no filter
	 * @throws IllegalArgumentException for a JSONPath filter
	 */
	public static ISearchCondition convert(Filter filter) {
		if (filter == null) {
			return null;
		}
		if (filter instanceof FilterGroup) {
			FilterGroup group = (FilterGroup) filter;
			// The members are converted recursively, in order, before the group's operation is
			// checked.
			List<ISearchCondition> members = group.getFilters().stream().map(FilterToSearchCondition::convert).collect(Collectors.toList());
			if (group.getOperation() == Operation.AND) {
				return new AndSearchCondition(members);
			}
			if (group.getOperation() == Operation.OR) {
				return new OrSearchCondition(members);
			}
		}
		// A group whose operation is neither AND nor OR falls through to the exception below.
		if (filter instanceof FilterCondition) {
			return convert((FilterCondition) filter);
		}
		throw new IllegalArgumentException("JSONPath filters can't be used for a search: " + filter);
	}

	private static ISearchCondition convert(FilterCondition condition) {
		String name = condition.getFieldName();
		// The wildcard, regexp and range cases use only this first value, while == and != use the
		// whole list.
		String value = condition.getValues().get(0);
		switch (condition.getOperator()) {
			case EQUAL:
				// Two values a and b give OR(term a, term b), and a single value gives the bare
				// term.
				return anyOf(condition.getValues(), v -> primitive(name, v));
			case NOT_EQUAL:
				return new NotSearchCondition(List.of(anyOf(condition.getValues(), v -> primitive(name, v))));
			case CONTAINS:
				// A value ann becomes the pattern *ann*, which matches the field wherever it
				// contains ann.
				return new PrimitiveSearchCondition(name, "*" + value + "*", SearchTypeEnum.WILDCARD, true);
			case DOES_NOT_CONTAIN:
				return new NotSearchCondition(List.of(new PrimitiveSearchCondition(name, "*" + value + "*", SearchTypeEnum.WILDCARD, true)));
			case REGEXP_MATCHES:
				return new PrimitiveSearchCondition(name, value, SearchTypeEnum.REGEX, true);
			case REGEXP_DOES_NOT_MATCH:
				return new NotSearchCondition(List.of(new PrimitiveSearchCondition(name, value, SearchTypeEnum.REGEX, true)));
			case LESS_THAN:
				// The last argument is true exactly when the value does not read as a number:
				// false for 10, true for abc.
				return new RangeSearchCondition(name, value, CompareEnum.LT, !isNumber(value));
			case LESS_OR_EQUAL:
				return new RangeSearchCondition(name, value, CompareEnum.LTE, !isNumber(value));
			case GREATER:
				return new RangeSearchCondition(name, value, CompareEnum.GT, !isNumber(value));
			// Every remaining operator lands here as a GTE range.
			default:
				return new RangeSearchCondition(name, value, CompareEnum.GTE, !isNumber(value));
		}
	}

	private static ISearchCondition anyOf(List<String> values, Function<String, ISearchCondition> condition) {
		if (values.size() == 1) {
			return condition.apply(values.get(0));
		}
		// With more than one value, one condition is built per value and they are joined by OR.
		return new OrSearchCondition(values.stream().map(condition).collect(Collectors.toList()));
	}

	private static PrimitiveSearchCondition primitive(String name, String value) {
		// A number becomes a NUMBER term with the last flag false; anything else becomes a STRING
		// term with the flag true.
		return isNumber(value) ? new PrimitiveSearchCondition(name, value, SearchTypeEnum.NUMBER, false)
				: new PrimitiveSearchCondition(name, value, SearchTypeEnum.STRING, true);
	}

	private static boolean isNumber(String value) {
		// Accepts an optional minus, digits and an optional fraction. So 42, -3 and 0.5 count as
		// numbers, while 1e3, .5 and +1 don't.
		return value.matches("-?\\d+(\\.\\d+)?");
	}
}
