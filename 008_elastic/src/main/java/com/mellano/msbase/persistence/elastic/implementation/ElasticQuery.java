/*
 * Turns search options into an Elasticsearch query body by filling string templates.
 * validatePagination first corrects offset and limit on the options object itself. The condition
 * tree is then rendered recursively into JSON clauses, and an optional max aggregation is added.
 * build dispatches on each condition's exact class to one renderer per kind, and compound kinds
 * call back into build for their children, so trees nest to any depth. Field names pass through
 * wrap so they can sit under a configured wrapper field, and string values are JSON-escaped by
 * quote.
 */
package com.mellano.msbase.persistence.elastic.implementation;

import com.mellano.msbase.persistence.elastic.IAggregations;
import com.mellano.msbase.persistence.elastic.IElasticQuery;
import com.mellano.msbase.persistence.elastic.ISearchCondition;
import com.mellano.msbase.persistence.elastic.ISearchOptions;
import com.mellano.msbase.persistence.elastic.models.MaxAggregation;
import com.mellano.msbase.persistence.elastic.models.searchcondition.AndSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NestedSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NotSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.OrSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.PrimitiveSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.RangeSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.SearchTypeEnum;
import com.mellano.msbase.persistence.elastic.utils.Constants;
import com.mellano.msbase.persistence.elastic.utils.TemplateResourceHelper;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class ElasticQuery implements IElasticQuery {

	/**
	 * Upper bound for a page and the limit used when none is given; 100 when the property is
	 * absent.
	 */
	@Value("${elasticsearchConfig.maxResponseSize:100}")
	protected int maxResponseSize;

	/**
	 * Prefix that wrap puts before field names; null or empty means no prefix.
	 */
	@Value("${elasticsearchConfig.wrapperField}")
	protected String wrapperField;

	private static final Logger LOGGER = LoggerFactory.getLogger(ElasticQuery.class);
	
    protected ObjectMapper mapper = new ObjectMapper();

	@Override
	public String buildQuery(ISearchOptions searchOptions) {

		// Must come first: it writes corrected values back into searchOptions, which both this
		// method and the caller's page count then read.
		validatePagination(searchOptions);
		Integer from = searchOptions.getOffset();
		Integer size = searchOptions.getLimit();
		String aggregations = buildAggregations(searchOptions.getAggregations());
		String conditions = build(searchOptions.getCondition());

        JsonNode node;
        try {
            // The rendered conditions are parsed only to test whether they are empty; on a parse
            // failure the method logs and returns null instead of a query.
            node = mapper.readTree(conditions);
        } catch (IOException e) {
			LOGGER.error("Error while parsing string:", e);
            return null;
        }

		// Placeholders are replaced literally: offset 20 and limit 10 fill $FROM with 20 and $SIZE
		// with 10, and $AGGREGATION gets {} when no max aggregation is set.
		String query = TemplateResourceHelper.QUERY_TEMPLATE.replace("$FROM", from.toString()).replace("$SIZE", size.toString()).replace("$AGGREGATION", aggregations);


		if (node == null || node.isEmpty()) {
			//empty conditions: drop everything up to the first comma of the template
			query = "{" + query.substring(query.indexOf(',') + 1);
		} else {
			query = query.replace("$CONDITIONS", conditions);
		}

		return query;
	}


	/**
	 * Only an exact MaxAggregation yields a clause; null, any other type or a subclass gives {}.
	 */
	private String buildAggregations(IAggregations aggregations) {
		if (aggregations != null && aggregations.getClass() == MaxAggregation.class) {
			return buildMax((MaxAggregation) aggregations);
		}
		return "{}";
	}

	/**
	 * Validates the pagination options defined in the searchOptions
	 *
	 * @param searchOptions
	 */
	private void validatePagination(ISearchOptions searchOptions) {
		// With maxResponseSize 100: an offset of -5 or null becomes 0, a limit of null, 0 or 250
		// becomes 100, and a limit of 30 stays.
		if (searchOptions.getOffset() == null || searchOptions.getOffset() < 0) {
			searchOptions.setOffset(0);
		}

		if (searchOptions.getLimit() == null || searchOptions.getLimit() > maxResponseSize || searchOptions.getLimit() == 0) {
			searchOptions.setLimit(maxResponseSize);
		}
	}

	/**
	 * Renders each condition and joins them with commas, ready for a template's $CONDITIONS slot;
	 * a null list gives {}, while an empty list gives an empty string.
	 */
	private String build(List<ISearchCondition> conditions) {
		if (conditions != null) {
			return conditions.stream().map(this::build).collect(Collectors.joining(","));
		}
		return "{}";
	}

	/**
	 * Builds an elastic search query from an ISearchCondition
	 *
	 * @param condition the ISearchCondition to build the query by
	 * @return JSON string constructed based on the condition
	 */
	private String build(ISearchCondition condition) {
		// Matching is on exact class, so null, an unknown type or a subclass of any condition type
		// renders as {}.
		if (condition != null) {

			if (condition.getClass() == OrSearchCondition.class) {
				return buildOr((OrSearchCondition) condition);
			} else if (condition.getClass() == AndSearchCondition.class) {
				return buildAnd((AndSearchCondition) condition);
			} else if (condition.getClass() == NotSearchCondition.class) {
				return buildNot((NotSearchCondition) condition);
			} else if (condition.getClass() == NestedSearchCondition.class) {
				return buildNested((NestedSearchCondition) condition);
			} else if (condition.getClass() == PrimitiveSearchCondition.class) {
				return buildPrimitive((PrimitiveSearchCondition) condition);
			} else if (condition.getClass() == RangeSearchCondition.class) {
				return buildRange((RangeSearchCondition) condition);
			}
		}

		return "{}";
	}


	/**
	 * The operator's name is lowercased into $OP, and the value is quoted only for string
	 * conditions, so numbers go in bare.
	 */
	private String buildRange(RangeSearchCondition condition) {

		String value = condition.getValue();

		if (condition.isString()) {
			value = quote(value);
		}

		return TemplateResourceHelper.RANGE_TEMPLATE.replace("$OP", condition.getOperator().toString().toLowerCase())
				.replace("$NAME", wrap(condition.getName()))
				.replace("$VALUE", value);
	}

	/**
	 * The path is wrapped like a field name, and the inner condition is rendered through build, so
	 * nested conditions can recurse.
	 */
	private String buildNested(NestedSearchCondition condition) {
		return TemplateResourceHelper.NESTED_TEMPLATE.replace("$PATH", wrap(condition.getPath())).replace("$CONDITION", build(condition.getCondition()));
	}

	private String buildPrimitive(PrimitiveSearchCondition condition) {

		String value = condition.getValue();
		SearchTypeEnum searchTypeEnum = condition.getType();

		if (condition.isString()) {
			value = quote(value);
		}

		// The fuzzy template, with its $FUZZINESS slot, is used only for FUZZY conditions that
		// carry a fuzziness; a FUZZY condition without one uses the plain template with the fuzzy
		// operation.
		if (searchTypeEnum == SearchTypeEnum.FUZZY && condition != null && condition.getFuzziness() != null) {
			return TemplateResourceHelper.PRIMITIVE_FUZZY_TEMPLATE.replace("$OP", getOperation(condition.getType()))
					.replace("$NAME", wrap(condition.getName()))
					.replace("$VALUE", value)
					.replace("$FUZZINESS", condition.getFuzziness());
		}

		return TemplateResourceHelper.PRIMITIVE_TEMPLATE.replace("$OP", getOperation(condition.getType()))
				.replace("$NAME", wrap(condition.getName()))
				.replace("$VALUE", value);

	}

	/**
	 * Maps the search type to the query kind: STRING, DATE and NUMBER all become term queries. An
	 * unmatched type gives an empty operation after a debug log.
	 */
	private CharSequence getOperation(SearchTypeEnum type) {
		if (SearchTypeEnum.STRING.equals(type) ||SearchTypeEnum.DATE.equals(type)||SearchTypeEnum.NUMBER.equals(type)) {
			return "term";
		} else if (SearchTypeEnum.TEXT.equals(type)) {
			return "match";
		} else if (SearchTypeEnum.REGEX.equals(type)) {
			return "regexp";
		} else if (SearchTypeEnum.FUZZY.equals(type)) {
			return "fuzzy";
		} else if (SearchTypeEnum.WILDCARD.equals(type)) {
			return Constants.WILDCARD;
		}
		LOGGER.debug("Invalid search strategy={}", type);
		return "";
	}

	/**
	 * JSON-escapes the value, then wraps it in double quotes: He said "hi" becomes "He said
	 * \"hi\"".
	 */
	private String quote(String value) {
		return "\"" + new String(JsonStringEncoder.getInstance().quoteAsString(value)) + "\"";
	}

	/**
	 * With wrapperField set to data, the name age becomes data.age.
	 */
	private String wrap(String name) {
		if (wrapperField == null || wrapperField.isEmpty()) {
			return name;
		}
		return wrapperField + "." + name;
	}

	/**
	 * Or, And and Not each place their children's comma-joined clauses into the $CONDITIONS slot
	 * of their own template.
	 */
	private String buildOr(OrSearchCondition or) {
		return TemplateResourceHelper.OR_TEMPLATE.replace("$CONDITIONS", build(or.getConditions()));
	}

	private String buildAnd(AndSearchCondition and) {
		return TemplateResourceHelper.AND_TEMPLATE.replace("$CONDITIONS", build(and.getConditions()));
	}

	private String buildNot(NotSearchCondition not) {
		return TemplateResourceHelper.NOT_TEMPLATE.replace("$CONDITIONS", build(not.getConditions()));
	}

	/**
	 * The field is inserted as given, without the wrap prefix.
	 */
	private String buildMax(MaxAggregation aggregations) {
		return TemplateResourceHelper.QUERY_TEMPLATE_AGGREGATIONS_MAX.replace("$FIELD", aggregations.getField());
	}
}
