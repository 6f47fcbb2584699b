/*
 * Checks the JSON text that ElasticQuery.buildQuery produces for each kind of search condition and
 * option. Each test builds a SearchOptions and runs it through a fresh ElasticQuery whose
 * maxResponseSize and wrapperField are set by reflection. It then parses the result with Jackson
 * and compares JSON trees, so key order and whitespace in the expected text do not matter. The
 * condition tests look only at the "query" member, and the paging and aggregation test looks at
 * "from", "size" and "aggs".
 */
package com.mellano.msbase.persistence.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mellano.msbase.persistence.elastic.implementation.ElasticQuery;
import com.mellano.msbase.persistence.elastic.models.MaxAggregation;
import com.mellano.msbase.persistence.elastic.models.SearchOptions;
import com.mellano.msbase.persistence.elastic.models.searchcondition.AndSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.CompareEnum;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NestedSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NotSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.OrSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.PrimitiveSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.RangeSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.SearchTypeEnum;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The query text ElasticQuery builds from the templates, per condition kind and option.
 */
class ElasticQueryTest {

    /**
     * One mapper parses both the built query and the expected text. Tree equality compares values
     * by JSON type, so the number 30 and the string "30" count as different.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The two fields are set by reflection, so each call gets a query object with a response cap
     * of 100 and the given wrapper prefix without any Spring context. Offset and limit are passed
     * through untouched, including null or negative values, so any bounding the test sees is done
     * by the builder itself.
     */
    private static JsonNode build(String wrapperField, ISearchCondition condition, IAggregations aggregations,
                                  Integer offset, Integer limit) throws Exception {
        ElasticQuery query = new ElasticQuery();
        ReflectionTestUtils.setField(query, "maxResponseSize", 100);
        ReflectionTestUtils.setField(query, "wrapperField", wrapperField);
        return JSON.readTree(query.buildQuery(new SearchOptions(offset, limit, condition, aggregations)));
    }

    private static void assertQuery(String expected, ISearchCondition condition) throws Exception {
        // Expected text is written with single quotes to avoid escaping, and every one is turned
        // into a double quote here, so an expected value cannot contain a literal single quote.
        // Paging is fixed at 0 and 10 with no wrapper, and only the "query" node is compared.
        assertEquals(JSON.readTree(expected.replace('\'', '"')), build("", condition, null, 0, 10).get("query"));
    }

    @Test
    void writesPrimitiveConditionsPerTypeAndValueKind() throws Exception {
        // The fourth argument decides whether the value is written as a JSON string: for NUMBER
        // with false, "30" comes out as the number 30, and with true as the string "30".
        assertQuery("{'term':{'name':'Ann'}}", new PrimitiveSearchCondition("name", "Ann", SearchTypeEnum.STRING, true));
        assertQuery("{'term':{'age':30}}", new PrimitiveSearchCondition("age", "30", SearchTypeEnum.NUMBER, false));
        assertQuery("{'term':{'age':'30'}}", new PrimitiveSearchCondition("age", "30", SearchTypeEnum.NUMBER, true));
        assertQuery("{'term':{'born':'2001-02-03'}}", new PrimitiveSearchCondition("born", "2001-02-03", SearchTypeEnum.DATE, true));
        // The first replace turns \' into \" so that, after assertQuery swaps the remaining
        // quotes, the expected text reads "say \"hi\"". This shows the builder escapes the double
        // quotes inside the value.
        assertQuery("{'match':{'text':'say \\'hi\\''}}".replace("\\'", "\\\""), new PrimitiveSearchCondition("text", "say \"hi\"", SearchTypeEnum.TEXT, true));
        assertQuery("{'regexp':{'name':'A.n'}}", new PrimitiveSearchCondition("name", "A.n", SearchTypeEnum.REGEX, true));
        assertQuery("{'wildcard':{'name':'A*'}}", new PrimitiveSearchCondition("name", "A*", SearchTypeEnum.WILDCARD, true));
        // With a fifth argument, FUZZY nests value and fuzziness under the field name. Without it,
        // as in the next assertion, the value sits directly under the field.
        assertQuery("{'fuzzy':{'name':{'value':'Anx','fuzziness':'AUTO'}}}",
                new PrimitiveSearchCondition("name", "Anx", SearchTypeEnum.FUZZY, true, "AUTO"));
        assertQuery("{'fuzzy':{'name':'Anx'}}", new PrimitiveSearchCondition("name", "Anx", SearchTypeEnum.FUZZY, true));
    }

    @Test
    void writesRangeOperatorsAndGroups() throws Exception {
        // Each CompareEnum constant is expected to appear as the range operator under its
        // lower-cased name, for example GT as "gt". A constant whose lower-cased name is not a
        // range operator would fail here.
        for (CompareEnum op : CompareEnum.values()) {
            assertQuery("{'range':{'age':{'" + op.name().toLowerCase() + "':30}}}", new RangeSearchCondition("age", "30", op, false));
        }
        // With the flag true the bound stays the string "2001" instead of becoming a number.
        assertQuery("{'range':{'born':{'lt':'2001'}}}", new RangeSearchCondition("born", "2001", CompareEnum.LT, true));
        PrimitiveSearchCondition ann = new PrimitiveSearchCondition("name", "Ann", SearchTypeEnum.STRING, true);
        String annText = "{'term':{'name':'Ann'}}";
        // And, Or and Not map to bool must, should and must_not, with the children in list order.
        // The same child given twice is written twice.
        assertQuery("{'bool':{'must':[" + annText + "," + annText + "]}}", new AndSearchCondition(List.of(ann, ann)));
        assertQuery("{'bool':{'should':[" + annText + "]}}", new OrSearchCondition(List.of(ann)));
        assertQuery("{'bool':{'must_not':[" + annText + "]}}", new NotSearchCondition(List.of(ann)));
        // The nested path is written as given, and the inner field keeps its full dotted name.
        // With an empty wrapper nothing is prefixed.
        assertQuery("{'nested':{'path':'addresses','query':{'term':{'addresses.city':'Oslo'}}}}", new NestedSearchCondition("addresses",
                new PrimitiveSearchCondition("addresses.city", "Oslo", SearchTypeEnum.STRING, true)));
    }

    @Test
    void dropsEmptyConditionsBoundsPagingAndAddsTheMaxAggregation() throws Exception {
        // A null condition leaves out the "query" member entirely. Offset -5 is written as from 0,
        // and limit 0 as size 100, the maxResponseSize.
        JsonNode all = build("", null, null, -5, 0);
        assertFalse(all.has("query"));
        assertEquals(0, all.get("from").asInt());
        assertEquals(100, all.get("size").asInt());
        // A limit of 500, above the cap of 100, is cut to 100, and a null offset and limit also
        // give size 100.
        assertEquals(100, build("", null, null, 3, 500).get("size").asInt());
        assertEquals(100, build("", null, null, null, null).get("size").asInt());
        // A MaxAggregation is written under the fixed name aggregations_value as a max on the
        // given field.
        assertEquals(JSON.readTree("{\"aggregations_value\":{\"max\":{\"field\":\"age\"}}}"),
                build("", null, new MaxAggregation("age"), 0, 1).get("aggs"));
    }

    @Test
    void prefixesNamesWithTheWrapperField() throws Exception {
        // With wrapper "meta", the nested path and every field name inside it, including those
        // inside the bool group, get "meta." in front. The inner names already carry "tags.", so
        // "tags.name" becomes "meta.tags.name".
        JsonNode query = build("meta", new NestedSearchCondition("tags", new AndSearchCondition(List.of(
                new PrimitiveSearchCondition("tags.name", "x", SearchTypeEnum.STRING, true),
                new RangeSearchCondition("tags.size", "2", CompareEnum.GT, false)))), null, 0, 1).get("query");
        // These are JSON Pointer paths, which split only on slashes, so a dotted field name such
        // as meta.tags.name is one segment.
        assertEquals("meta.tags", query.at("/nested/path").asText());
        assertEquals("x", query.at("/nested/query/bool/must/0/term/meta.tags.name").asText());
        assertEquals(2, query.at("/nested/query/bool/must/1/range/meta.tags.size/gt").asInt());
    }
}
