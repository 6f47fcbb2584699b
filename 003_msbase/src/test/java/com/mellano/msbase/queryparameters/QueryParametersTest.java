/*
 * Runs the query-parameter beans of MsbQueryParamsConfig end to end: the parser turns filter text
 * into a tree, the simplifier rewrites the tree into an OR of ANDs, the builder writes it back to
 * text, and a Parameters bean reads filter, sort, paging and field selection from a mock request.
 * Trees are compared through render, which prints a group as its operation symbol with its members
 * in brackets, a JSON-path filter as J(...), and a condition as field, operator and value list.
 * Each Parameters bean gets its request before any getter is read.
 */
package com.mellano.msbase.queryparameters;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellano.msbase.queryparameters.config.MsbQueryParamsConfig;

import java.util.stream.Collectors;

import javax.inject.Inject;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/**
 * The query-parameter jobs through the beans of MsbQueryParamsConfig and a Parameters bean.
 */
@SpringJUnitConfig(MsbQueryParamsConfig.class)
class QueryParametersTest {

	@Inject
	private IFilterParameterParser parser;
	@Inject
	private IFilterSimplifier simplifier;
	@Inject
	private IFilterParameterBuilder builder;
	@Inject
	private ObjectProvider<Parameters> parametersProvider;

	@Test
	void parsesFiltersWithPrecedenceGroupingAndValueSplitting() {
		// The comma splits the == value, so status==open,closed gives the value list [open,
		// closed]; '&' joins both conditions in one AND group.
		assertEquals("&[status==[open, closed] total>=[10]]", render(parser.parseFilter("status==open,closed&total>=10")));
		// Parentheses keep the ';' group as a single member of the outer AND.
		assertEquals("&[;[a==[1] b==[2]] c==[3]]", render(parser.parseFilter("(a==1;b==2)&c==3")));
		// '&' binds tighter than ';'
		assertEquals(";[a==[1] &[b==[2] c==[3]]]", render(parser.parseFilter("a==1;b==2&c==3")));
		// only == and != split their value on commas
		assertEquals("&[a!=[x, y] b=@[x,y] c=~[^A.*]]", render(parser.parseFilter("a!=x,y&b=@x,y&c=~^A.*")));
		// A comma list of JSON paths becomes a ',' group of JSON-path filters.
		assertEquals(",[J($.a) J($.b)]", render(parser.parseFilter("$.a,$.b")));
		// Text without an operator and an unclosed parenthesis are parse errors; mixing a
		// condition with a JSON path is only asserted to throw some RuntimeException.
		assertThrows(FilterParsingException.class, () -> parser.parseFilter("bad filter"));
		assertThrows(FilterParsingException.class, () -> parser.parseFilter("(a==1"));
		assertThrows(RuntimeException.class, () -> parser.parseFilter("a==1;$.x"));
	}

	@Test
	void simplifiesToAnOrOfAnds() {
		// AND distributes over the OR: (a;b)&c gives (c&a);(c&b), with c placed first in each
		// branch.
		assertEquals(";[&[c==[3] a==[1]] &[c==[3] b==[2]]]", render(simplifier.flatten(parser.parseFilter("(a==1;b==2)&c==3"))));
		// With the OR in the middle, the other AND members, a and d, lead each branch in their
		// original order.
		assertEquals(";[&[a==[1] d==[4] b==[2]] &[a==[1] d==[4] c==[3]]]",
				render(simplifier.flatten(parser.parseFilter("a==1&(b==2;c==3)&d==4"))));
		// A lone JSON-path filter comes back unchanged.
		Filter lone = parser.parseFilter("$.items[?(@.qty>1)]");
		assertEquals("J($.items[?(@.qty>1)])", render(simplifier.flatten(lone)));
		// an AND member holding a JSON-path group has nothing to rewrite
		FilterGroup and = new FilterGroup(Operation.AND);
		and.addFilter(parser.parseFilter("a==1"));
		and.addFilter(parser.parseFilter("$.x,$.y"));
		FilterGroup or = new FilterGroup(Operation.OR);
		or.addFilter(and);
		or.addFilter(parser.parseFilter("b==2"));
		assertEquals(";[&[a==[1] ,[J($.x) J($.y)]] b==[2]]", render(simplifier.flatten(or)));
		// An empty group flattens to null.
		assertNull(simplifier.flatten(new FilterGroup(Operation.AND)));
	}

	@Test
	void buildsTheFilterBackToText() {
		assertEquals("(s==o;s==c)&t<30", builder.buildFilterParameter(parser.parseFilter("(s==o;s==c)&t<30")));
		// The value is URL-decoded on parse and encoded again on build, so %20 comes back as '+'.
		assertEquals("name==John+Smith", builder.buildFilterParameter(parser.parseFilter("name==John%20Smith")));
	}

	@Test
	void parametersParseFilterSortPagingAndFields() {
		// The sort prefixes give the direction: "-total" sorts descending and "+id" ascending;
		// start and pageSize fill both naming styles of PaginationInfo.
		Parameters parameters = parametersFor("filter", "status==open", "sort", "-total,+id", "start", "10",
				"pageSize", "5", "fields", "id,customer.name");
		assertEquals("[status==[open]]", "[" + render(parameters.getFilterConditions()) + "]");
		assertEquals("[total desc, id asc]", parameters.getSortFields().toString());
		assertEquals("PaginationInfo{offset=10, startIndex=10, limit=5, pageSize=5}",
				parameters.getPaginationInfo().toString());
		assertEquals("[id, customer.name]", parameters.getSelectAttributes().getSelectAttributes().stream()
				.map(SelectionAttribute::getPath).collect(Collectors.toList()).toString());
		// A dotted path such as customer.name is marked nested.
		assertTrue(parameters.getSelectAttributes().getSelectAttributes().get(1).isNested());
	}

	@Test
	void pagingPrefersStartAndPageSizeOverOffsetAndLimit() {
		// When both styles are given, start=10 and pageSize=5 win over offset=20 and limit=7.
		assertEquals("PaginationInfo{offset=10, startIndex=10, limit=5, pageSize=5}", parametersFor("start", "10",
				"pageSize", "5", "offset", "20", "limit", "7").getPaginationInfo().toString());
		assertEquals("PaginationInfo{offset=20, startIndex=20, limit=7, pageSize=7}",
				parametersFor("offset", "20", "limit", "7").getPaginationInfo().toString());
		// Without a start or offset the offset stays 0.
		assertEquals("PaginationInfo{offset=0, startIndex=0, limit=3, pageSize=3}",
				parametersFor("limit", "3").getPaginationInfo().toString());
	}

	@Test
	void selectsAttributesAndRejectsBadSyntax() {
		// A trailing (1,5) sets the sub-selector range of the preceding attribute: items from 1 to
		// 5.
		SelectionAttribute items = parametersFor("fields", "items,(1,5)").getSelectAttributes().getSelectAttributes().get(0);
		assertEquals("items 1-5", items.getPath() + " " + items.getSubSelectorFrom() + "-" + items.getSubSelectorTo());
		// "none" and "*" set the none and all flags instead of listing attributes.
		assertTrue(parametersFor("fields", "none").getSelectAttributes().isNoneFields());
		assertTrue(parametersFor("fields", "*").getSelectAttributes().isAllFields());
		// A ';' separator and unbalanced parentheses make getSelectAttributes return null rather
		// than throw.
		assertNull(parametersFor("fields", "a;b").getSelectAttributes());
		assertNull(parametersFor("fields", "a,(1,5").getSelectAttributes());
		assertNull(parametersFor("fields", "a,(1,5))").getSelectAttributes());
	}

	private Parameters parametersFor(String... nameValues) {
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/customers");
		// Arguments alternate name and value; an odd count ends in an index-out-of-bounds error.
		for (int i = 0; i < nameValues.length; i += 2) {
			request.addParameter(nameValues[i], nameValues[i + 1]);
		}
		Parameters parameters = parametersProvider.getObject();
		parameters.setHttpServletRequest(request);
		return parameters;
	}

	private static String render(Filter filter) {
		if (filter instanceof FilterGroup) {
			FilterGroup group = (FilterGroup) filter;
			return group.getOperation() + group.getFilters().stream().map(QueryParametersTest::render)
					.collect(Collectors.joining(" ", "[", "]"));
		}
		if (filter instanceof JSONPathFilter) {
			return "J(" + ((JSONPathFilter) filter).getJsonPathFilterExpression() + ")";
		}
		// Any node that is neither a group nor a JSON-path filter is cast to a condition.
		FilterCondition condition = (FilterCondition) filter;
		return condition.getFieldName() + condition.getOperator().value() + condition.getValues();
	}

}
