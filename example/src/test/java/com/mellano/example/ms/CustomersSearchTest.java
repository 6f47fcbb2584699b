/*
 * Drives the customers REST endpoints through MockMvc against an Elasticsearch server started in
 * this JVM. It checks the results both through the search endpoint and by reading the index
 * directly with the injected IElasticProvider. The server is started in the static property hook
 * before the Spring context is built, and it is stopped after all tests. The helpers post
 * customers and turn search responses into parsed JSON or into lists of names in response order.
 */
package com.mellano.example.ms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.patch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.mellano.msbase.persistence.elastic.IElasticProvider;
import com.mellano.msbase.persistence.elastic.models.MaxAggregation;
import com.mellano.msbase.persistence.elastic.models.SearchOptions;
import com.mellano.msbase.persistence.elastic.models.searchcondition.PrimitiveSearchCondition;
import com.mellano.msbase.persistence.elastic.models.searchcondition.SearchTypeEnum;
import com.mellano.msbase.persistence.elastic.utils.ElasticSearchException;
import com.mellano.stubs.servers.elasticsearch.ElasticsearchStandIn;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The customers index and search of the example, on the Elasticsearch stand-in started here. Each
 * test tags its customers and filters by its tag.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CustomersSearchTest {

    /**
     * Static because the property hook and the AfterAll hook are static and run outside any test
     * instance, so one server serves every test of the class.
     */
    private static final ElasticsearchStandIn STAND_IN = new ElasticsearchStandIn();

    @Inject
    private MockMvc mvc;
    @Inject
    private ObjectMapper json;
    @Inject
    private IElasticProvider provider;

    /**
     * Spring calls this before it creates the context, so the server is already listening when the
     * Elastic beans connect. The port returned by start goes into both the msb Elastic setting
     * (host:port) and Spring's own URI setting (with scheme), so both clients reach the one
     * server.
     */
    @DynamicPropertySource
    static void elasticsearch(DynamicPropertyRegistry registry) throws Exception {
        int port = STAND_IN.start(0);
        registry.add("elasticsearchConfig.server", () -> "localhost:" + port);
        registry.add("spring.elasticsearch.uris", () -> "http://localhost:" + port);
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop();
    }

    /**
     * Posts one customer and returns the id read from the 201 body. The address is spliced in as
     * raw JSON, so callers pass the text null or an object literal, and the tag becomes the only
     * entry of tags.
     */
    private String create(String tag, String name, int age, String address) throws Exception {
        String body = "{\"name\":\"" + name + "\",\"age\":" + age + ",\"tags\":[\"" + tag + "\"],\"address\":" + address + "}";
        return json.readTree(mvc.perform(post("/customers").contentType(MediaType.APPLICATION_JSON).content(body))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString()).get("id").asText();
    }

    /**
     * Takes query parameters as name, value pairs, so an odd count runs past the array end. The
     * request must answer 200, and the parsed body is returned.
     */
    private JsonNode search(String... params) throws Exception {
        var request = get("/customers/search");
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        return json.readTree(mvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
    }

    /**
     * Names come out in the order of the customers array, and the assertions compare them against
     * exact lists.
     */
    private List<String> names(String filter) throws Exception {
        List<String> names = new ArrayList<>();
        search("filter", filter).get("customers").forEach(c -> names.add(c.get("name").asText()));
        return names;
    }

    @Test
    void searchesIndexedCustomersByFilterAndPage() throws Exception {
        create("s", "Ann", 25, "null");
        create("s", "Bob", 35, "null");
        create("s", "Cid", 45, "null");
        assertEquals(List.of("Ann"), names("tags==s&name==Ann"));
        // Ages 35 and 45 pass age>=30; Ann at 25 does not.
        assertEquals(List.of("Bob", "Cid"), names("tags==s&age>=30"));
        // A semicolon joins the two name tests as either-or, while & still requires the tag.
        assertEquals(List.of("Ann", "Bob"), names("tags==s&(name==Ann;name==Bob)"));
        // start counts from zero, so start 1 with page size 1 yields the second of Ann, Bob, Cid.
        // totalResults still counts all three matches, not the page.
        JsonNode page = search("filter", "tags==s", "start", "1", "pageSize", "1");
        assertEquals(3, page.get("totalResults").asInt());
        assertEquals("Bob", page.at("/customers/0/name").asText());

        // Queries the provider directly with the tag condition and a max aggregation on age. The
        // test expects getTotalResults to give 45, the largest age (Cid's), rather than the count
        // of three.
        assertEquals(45, provider.search(new SearchOptions(0, 10,
                new PrimitiveSearchCondition("tags", "s", SearchTypeEnum.STRING, true), new MaxAggregation("age")), null).getTotalResults());
    }

    @Test
    void turnsEachFilterOperatorIntoASearchCondition() throws Exception {
        create("f", "Dan", 20, "null");
        create("f", "Eva", 30, "null");
        // Each line pairs an operator with its negation or with a second bound, so that one
        // customer or a known pair is left; here != drops Dan.
        assertEquals(List.of("Eva"), names("tags==f&name!=Dan"));
        // =@ is a contains test and !@ its negation: both names contain a, and only Eva contains
        // v.
        assertEquals(List.of("Dan"), names("tags==f&name=@a&name!@v"));
        // =~ and !~ match regular expressions against the name.
        assertEquals(List.of("Eva"), names("tags==f&name=~E.*&name!~D.*"));
        // Eva at 30 fails age<30, and Dan at 20 passes both bounds because <= includes 20.
        assertEquals(List.of("Dan"), names("tags==f&age<30&age<=20"));
        // A comma lists alternative values for one field.
        assertEquals(List.of("Dan", "Eva"), names("tags==f&age>10&name==Dan,Eva"));
        // A JSON-path expression is not accepted as a filter, so the search answers 400.
        mvc.perform(get("/customers/search").param("filter", "$.name")).andExpect(status().isBadRequest());
    }

    @Test
    void keepsTheIndexInStepWithPatchAndDelete() throws Exception {
        String id = create("p", "Fay", 40, "{\"city\":\"Oslo\",\"zip\":\"0150\"}");
        // One JSON Patch with three operations: the nested city is replaced, and the nested zip
        // and the top-level age are removed.
        mvc.perform(patch("/customers/" + id).contentType(MediaType.APPLICATION_JSON).content("[{\"op\":\"replace\",\"path\":\"/address/city\","
                + "\"value\":\"Bergen\"},{\"op\":\"remove\",\"path\":\"/address/zip\"},{\"op\":\"remove\",\"path\":\"/age\"}]"))
                .andExpect(status().isOk());
        // Reads the stored source straight from the index rather than through search, to see
        // exactly what the patch left: address holds only city, and age is gone.
        JsonNode indexed = json.readTree(provider.getSourceById(id, null).getResultsList().get(0).getContent());
        assertEquals(json.readTree("{\"city\":\"Bergen\"}"), indexed.get("address"));
        assertFalse(indexed.has("age"));

        String other = create("p", "Gus", 50, "null");
        // Replaces address as a whole object; the search on the nested path address.city then
        // shows that the new object was indexed.
        mvc.perform(patch("/customers/" + other).contentType(MediaType.APPLICATION_JSON)
                .content("[{\"op\":\"replace\",\"path\":\"/address\",\"value\":{\"city\":\"Lima\"}}]")).andExpect(status().isOk());
        assertEquals(List.of("Gus"), names("tags==p&address.city==Lima"));

        mvc.perform(delete("/customers/" + id)).andExpect(status().isNoContent());
        // After the 204 the document is gone from the index too, so a lookup by its id throws.
        assertThrows(ElasticSearchException.class, () -> provider.getDocById(id, null));
    }

    @Test
    void indexesTheCustomerAsStoredAfterAPolicedPatchAndAPut() throws Exception {
        // Created without a status check; the id is read from the response body, as in create.
        String id = json.readTree(mvc.perform(post("/customers").contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"Polly Pat\","
                + "\"customerId\":\"42\",\"ssn\":\"123\",\"tags\":[\"u\"],\"characteristic\":[{\"name\":\"creditScore\",\"value\":\"9\"},"
                + "{\"name\":\"colour\",\"value\":\"red\"}]}")).andReturn().getResponse().getContentAsString()).get("id").asText();
        // the policy takes ssn and creditScore out of the answer to the signed-in caller, not out of the store
        String token = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString("{\"sub\":\"u42\",\"customerId\":\"42\"}".getBytes(StandardCharsets.UTF_8)) + ".";
        // The patch is sent as the signed-in caller, so the answer is policed, while the index
        // must still receive the full stored customer.
        mvc.perform(patch("/customers/" + id).header(HttpHeaders.AUTHORIZATION, "Bearer " + token).contentType(MediaType.APPLICATION_JSON)
                .content("[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Polly Patch\"}]")).andExpect(status().isOk());
        // Searching by ssn finds the customer only if ssn stayed in the indexed document.
        JsonNode found = search("filter", "tags==u&ssn==123").at("/customers/0");
        assertEquals("Polly Patch", found.get("name").asText());
        // Both characteristics, creditScore included, are still in the index.
        assertEquals(2, found.get("characteristic").size());

        // PUT sends a whole new customer, and the index must then hold that document.
        mvc.perform(put("/customers/" + id).contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"Quincy\",\"customerId\":\"42\",\"age\":50,\"tags\":[\"u\"]}")).andExpect(status().isOk());
        assertEquals(50, search("filter", "tags==u&name==Quincy").at("/customers/0/age").asInt());
        // No match on the old name shows that the indexed document was replaced, not merged.
        assertEquals(List.of(), names("tags==u&name==Polly Patch"));
    }
}
