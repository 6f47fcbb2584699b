/*
 * Runs the Elastic provider, CRUD bean, initializer and hit mapper from ElasticConfig against an
 * ElasticsearchStandIn server that a static field starts on a free port before the context is
 * built. Most tests write to their own index name, so seeded documents do not leak between tests.
 * Searches check each condition kind, paging and a max aggregation; other tests cover
 * wrapper-field mapping, reads by id and by source, the connection check, a partial update with
 * set and unset, the rendering of each value kind in an update, and failures on missing documents
 * and indices.
 */
package com.mellano.msbase.persistence.elastic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mellano.msbase.persistence.elastic.config.ElasticConfig;
import com.mellano.msbase.persistence.elastic.implementation.ElasticProvider;
import com.mellano.msbase.persistence.elastic.interfaces.IElasticInitializer;
import com.mellano.msbase.persistence.elastic.interfaces.ISearchableDTOMapper;
import com.mellano.msbase.persistence.elastic.models.BaseElasticDTO;
import com.mellano.msbase.persistence.elastic.models.MaxAggregation;
import com.mellano.msbase.persistence.elastic.models.SearchOptions;
import com.mellano.msbase.persistence.elastic.models.Update;
import com.mellano.msbase.persistence.elastic.models.searchcondition.AndSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.CompareEnum;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NestedSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.NotSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.OrSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.PrimitiveSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.RangeSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.SearchTypeEnum;
import com.mellano.msbase.persistence.elastic.utils.ElasticSearchException;
import com.mellano.stubs.servers.elasticsearch.ElasticsearchStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The elastic jobs through ElasticConfig's beans, against the Elasticsearch stand-in started here.
 */
@SpringBootTest(classes = ElasticConfig.class, properties = {"elasticsearchConfig.enabled=true",
        "elasticsearchConfig.user=elastic", "elasticsearchConfig.password=secret",
        "elasticsearchConfig.truststoreLocation=", "elasticsearchConfig.truststorePassword=",
        "elasticsearchConfig.searchPath=/$index/_search", "elasticsearchConfig.docPath=/$index/_doc/",
        "elasticsearchConfig.sourcePath=/$index/_source/", "elasticsearchConfig.defaultIndex=people",
        "elasticsearchConfig.wrapperField=", "elasticsearchConfig.pathDelimiter=/"})
class ElasticJobsTest {

    // Static so the @DynamicPropertySource method can start it before the Spring context exists;
    // all tests share it and @AfterAll stops it.
    private static final ElasticsearchStandIn STAND_IN = new ElasticsearchStandIn();
    private static final ObjectMapper JSON = new ObjectMapper();

    @Inject
    private IElasticProvider provider;
    @Inject
    private IElasticCrud crud;
    @Inject
    private IElasticInitializer initializer;
    @Inject
    private ISearchableDTOMapper searchableMapper;

    @DynamicPropertySource
    static void server(DynamicPropertyRegistry registry) throws IOException {
        // Port 0 lets the server pick a free port; the port it returns becomes
        // elasticsearchConfig.server.
        int port = STAND_IN.start(0);
        registry.add("elasticsearchConfig.server", () -> "localhost:" + port);
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop();
    }

    /** Indexed test document. */
    public static class Person extends BaseElasticDTO {
        public String name;
        public int age;
        public List<Map<String, Object>> addresses;
        public Map<String, Object> meta;

        /**
         * documentId becomes the Elastic document id. For id 2, age 35: one address with zip 035,
         * meta id P2 and version v35, which the wrapper test reads back.
         */
        Person(String id, String name, int age, String city) {
            this.documentId = id;
            this.name = name;
            this.age = age;
            this.addresses = List.of(Map.of("city", city, "zip", "0" + age));
            this.meta = Map.of("id", "P" + id, "version", "v" + age, "tier", "gold");
        }
    }

    // Three people in one index: ids 1, 2, 3 aged 25, 35, 45, with ids 1 and 3 in Oslo.
    private void seed(String index) {
        crud.insert(new Person("1", "Ann", 25, "Oslo"), index);
        crud.insert(new Person("2", "Bob", 35, "Rome"), index);
        crud.insert(new Person("3", "Cid", 45, "Oslo"), index);
    }

    // An exact STRING condition with the value quoted.
    private static PrimitiveSearchCondition eq(String name, String value) {
        return new PrimitiveSearchCondition(name, value, SearchTypeEnum.STRING, true);
    }

    // Returns the name field of each hit's content, in the order the provider returns hits.
    private List<String> names(ISearchCondition condition, Integer offset, Integer limit, String index) {
        ISearchResultsDTO results = provider.search(new SearchOptions(offset, limit, condition, null), index);
        return results.getResultsList().stream().map(r -> json(r.getContent()).get("name").asText()).collect(Collectors.toList());
    }

    // Turns the checked IOException into an unchecked one so it can be called inside stream
    // lambdas.
    private static JsonNode json(String text) {
        try {
            return JSON.readTree(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void searchesByConditionsPagesAndAggregates() {
        seed("search");
        assertEquals(List.of("Ann"), names(eq("name", "Ann"), 0, 10, "search"));
        // GTE 30 keeps ages 35 and 45.
        assertEquals(List.of("Bob", "Cid"), names(new RangeSearchCondition("age", "30", CompareEnum.GTE, false), 0, 10, "search"));
        assertEquals(List.of("Ann", "Bob"), names(new OrSearchCondition(List.of(eq("name", "Ann"), eq("name", "Bob"))), 0, 10, "search"));
        // GT 30 keeps ages 35 and 45 and the Not condition removes id 2; null offset and limit are
        // accepted.
        assertEquals(List.of("Cid"), names(new AndSearchCondition(List.of(new RangeSearchCondition("age", "30", CompareEnum.GT, false),
                new NotSearchCondition(List.of(eq("name", "Bob"))))), null, null, "search"));
        // A TEXT match inside the nested addresses objects; the lowercase oslo still finds both
        // Oslo entries.
        assertEquals(List.of("Ann", "Cid"), names(new NestedSearchCondition("addresses",
                new PrimitiveSearchCondition("addresses.city", "oslo", SearchTypeEnum.TEXT, true)), 0, 10, "search"));

        // Offset 1 and limit 2 skip one hit, so the first hit is id 2; total pages is 3 results
        // over 2 per page, rounded up to 2.
        ISearchResultsDTO page = provider.search(new SearchOptions(1, 2, null, null), "search");
        assertEquals(3, page.getTotalResults());
        assertEquals(2, page.getTotalPages());
        assertEquals("2", page.getResultsList().get(0).getId());
        assertEquals("search", page.getResultsList().get(0).getIndex());

        // With a max aggregation the total carries the aggregated value instead of a count: the
        // Oslo people are 25 and 45, so 45, and no hits are listed.
        ISearchResultsDTO max = provider.search(new SearchOptions(0, 10, eq("addresses.city", "Oslo"), new MaxAggregation("age")), "search");
        assertEquals(45, max.getTotalResults());
        assertTrue(max.getResultsList().isEmpty());
    }

    @Test
    void mapsHitsFromTheWrapperFieldWhenSet() {
        seed("wrapped");
        // The mapper is a shared bean, so the wrapper is reset in finally to the empty value the
        // wrapperField property configures.
        searchableMapper.setExtWrapper("meta");
        try {
            ISearchableDTO hit = provider.search(new SearchOptions(0, 1, eq("name", "Bob"), null), "wrapped").getResultsList().get(0);
            assertEquals("P2", hit.getId());
            assertEquals("v35", hit.getVersion());
            assertNull(hit.getContent());
        } finally {
            searchableMapper.setExtWrapper("");
        }
    }

    @Test
    void getsByIdAndBySource() {
        seed("byid");
        ISearchableDTO doc = provider.getDocById("2", "byid").getResultsList().get(0);
        assertEquals("2", doc.getId());
        assertEquals("byid", doc.getIndex());
        // Version is 1 after a single insert.
        assertEquals("1", doc.getVersion());
        assertEquals("Bob", json(doc.getContent()).get("name").asText());
        ISearchResultsDTO source = provider.getSourceById("3", "byid");
        assertEquals(1, source.getTotalResults());
        assertEquals("Cid", json(source.getResultsList().get(0).getContent()).get("name").asText());
        // A missing id fails both reads with ElasticSearchException rather than giving an empty
        // result.
        assertThrows(ElasticSearchException.class, () -> provider.getDocById("9", "byid"));
        assertThrows(ElasticSearchException.class, () -> provider.getSourceById("9", "byid"));
    }

    @Test
    void checksTheConnection() throws IOException {
        assertTrue(provider.checkConnection());
        // Starts and stops a second server only to get a port where nothing is listening.
        ElasticsearchStandIn down = new ElasticsearchStandIn();
        int port = down.start(0);
        down.stop();
        ElasticProvider elasticProvider = (ElasticProvider) provider;
        RestClient up = elasticProvider.restClient;
        // Swaps the provider's client for one aimed at that port; finally closes it and restores
        // the original, since the provider is shared with the other tests.
        elasticProvider.restClient = initializer.createClientAndConnect("localhost:" + port, "elastic", "secret");
        try {
            assertFalse(provider.checkConnection());
        } finally {
            elasticProvider.restClient.close();
            elasticProvider.restClient = up;
        }
    }

    @Test
    void insertsUpdatesAndDeletes() {
        IResultDTO created = crud.insert(new Person("7", "Eve", 50, "Bern"), "crud");
        assertEquals("created", created.getResultStatus());
        assertEquals("7", created.getDocumentId());
        assertEquals("crud", created.getIndexName());

        // Sets a nested field and a new map, unsets a nested field and a top-level one; afterwards
        // meta holds only id and the new tier.
        IResultDTO updated = crud.update(new Update().set("meta.tier", "silver").set("contact", Map.of("mail", "e@x.org"))
                .unset("meta.version").unset("age"), "crud", "7");
        assertEquals("updated", updated.getResultStatus());
        JsonNode source = json(provider.getSourceById("7", "crud").getResultsList().get(0).getContent());
        assertEquals(json("{\"id\":\"P7\",\"tier\":\"silver\"}"), source.get("meta"));
        assertEquals("e@x.org", source.at("/contact/mail").asText());
        assertFalse(source.has("age"));

        assertEquals("deleted", crud.delete("crud", "7").getResultStatus());
        assertThrows(ElasticSearchException.class, () -> provider.getDocById("7", "crud"));
    }

    @Test
    void writesEachUpdateValueKindAsPainless() {
        crud.insert(new Person("8", "Fay", 20, "Oslo"), "script");
        // Values cover a string with quote, double quote, backslash and percent, an int, a
        // decimal, a boolean, a mixed list, nested maps, an empty map, and set with null, which
        // Update stores like unset and so removes meta.tier.
        crud.update(new Update().set("text", "O'Neil \"q\" \\ 5%").set("int", 7).set("dec", 2.5).set("flag", true)
                .set("list", List.of("x", 1)).set("map", Map.of("k", Map.of("z", List.of(1)))).set("empty", Map.of())
                .set("meta.tier", null), "script", "8");
        JsonNode source = json(provider.getSourceById("8", "script").getResultsList().get(0).getContent());
        // Compares only the keys set above, on a copy, since the source still holds the seeded
        // fields.
        assertEquals(json("{\"text\":\"O'Neil \\\"q\\\" \\\\ 5%\",\"int\":7,\"dec\":2.5,\"flag\":true,\"list\":[\"x\",1],"
                + "\"map\":{\"k\":{\"z\":[1]}},\"empty\":{}}"), ((ObjectNode) source.deepCopy())
                .retain("text", "int", "dec", "flag", "list", "map", "empty"));
        assertFalse(source.get("meta").has("tier"));
    }

    @Test
    void failsOnMissingDocumentsAndIndices() {
        // Each of update, delete and search must throw when its document or index does not exist.
        assertThrows(ElasticSearchException.class, () -> crud.update(new Update().set("a", 1), "people", "none"));
        assertThrows(ElasticSearchException.class, () -> crud.delete("people", "none"));
        assertThrows(ElasticSearchException.class, () -> provider.search(new SearchOptions(0, 1, null, null), "nosuchindex"));
    }
}
