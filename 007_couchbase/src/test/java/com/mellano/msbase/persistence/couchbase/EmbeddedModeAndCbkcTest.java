/*
 * Checks the Couchbase provider in EMBEDDED data-consistency mode alongside the CBKC plugin
 * configuration, against the bucket given in the test properties. The first test inserts a
 * Customer and reads the raw document to check the security token and kafka_headers the provider
 * added, that no events array was written and that the insert was logged at DEBUG, then deletes
 * it. The second writes an events document and a main document that points at it, sets a zero
 * delete delay and checks the helper's metadata, its published mark and the deferred deletion. The
 * third closes one of two CBKCCouchbaseClient instances and keeps using the other.
 */
package com.mellano.msbase.persistence.couchbase;

import static org.junit.jupiter.api.Assertions.*;

import com.mellano.msbase.persistence.couchbase.CouchbaseTestContext.Customer;
import com.mellano.msbase.persistence.couchbase.cbkc.CBKCPluginConfig;
import com.mellano.msbase.persistence.couchbase.cbkc.ICBKCEventHelper;
import com.mellano.msbase.persistence.couchbase.cbkc.ICBKCEventMetadata;
import com.mellano.msbase.persistence.couchbase.cbkc.client.CBKCCouchbaseClient;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * LoggingUtil is raised to DEBUG so its insert line reaches the output captured by the first test;
 * insert is the operation enabled under backing-services-operations.
 */
@SpringBootTest(classes = EmbeddedModeAndCbkcTest.Plugin.class, properties = {
	"couchbase.cluster.cluster-url=127.0.0.1",
	"couchbase.providers.main.bucket-name=test",
	"couchbase.providers.main.username=test",
	"couchbase.providers.main.password=password",
	"data-consistency.mode=EMBEDDED",
	"data-consistency.resource-managment-settings-list[0].dto-class=Customer",
	"backing-services-operations.couchbase.enabled=true",
	"backing-services-operations.couchbase.operations[insert]=true",
	"logging.level.com.mellano.msbase.persistence.couchbase.utils.LoggingUtil=DEBUG" })
@ExtendWith(OutputCaptureExtension.class)
class EmbeddedModeAndCbkcTest {

	/** The part's context plus the CBKC plugin, as a Kafka Connect worker loads it. */
	@Configuration
	@Import({ CouchbaseTestContext.class, CBKCPluginConfig.class })
	static class Plugin {
		@Bean
		ObjectMapper objectMapper() {
			return new ObjectMapper();
		}
	}

	@Autowired
	ICouchbaseDTOProvider provider;

	@Autowired
	CBKCPluginConfig pluginConfig;

	@Autowired
	ICBKCEventHelper eventHelper;

	@Test
	void embeddedWritesTokenAndDeleteRemovesAtOnceWithDbLogging(CapturedOutput output) {
		Customer customer = new Customer();
		SimpleKey key = new SimpleKey();
		key.setEntityType("Customer");
		// The sequence comes from the provider's id generator, so repeated runs against the same
		// bucket use new keys.
		key.setSequence(provider.getIdGenerator().generateID("Customer"));
		customer.setKey(key);
		customer.name = "Eve";
		provider.insert(customer);
		// Reads the raw JSON rather than a mapped Customer, so fields the provider adds beside the
		// DTO's own, such as securityToken and kafka_headers, can be checked.
		JsonObject stored = provider.getRawObjectList(List.of(key.toString())).iterator().next();
		assertEquals("token-1", stored.getString("securityToken"));
		// EMBEDDED adds no message of its own: the connector publishes the document itself
		assertFalse(stored.containsKey("events"));
		assertEquals("abc", stored.getObject("kafka_headers").getString("X-B3-TraceId"));
		assertTrue(output.getOut().contains("op:b cnt:1"), "insert logged");

		// Deletes the object as read back; the empty result of the next get by the same key shows
		// the document is gone at once, not after a delay.
		provider.delete(provider.get(List.of(key.toString()), Customer.class).get(0));
		assertTrue(provider.get(List.of(key.toString()), Customer.class).isEmpty());
	}

	@Test
	void cbkcHelperReadsEventMarksItPublishedAndSchedulesDelete() throws Exception {
		Collection collection = provider.getClient().getBucket().defaultCollection();
		String dcKey = "DC-EVENTS::cbkc-test";
		// Written straight through the collection, bypassing the provider: an events document of
		// type DC-EVENTS-TMP with source, forwarded headers, context info and an empty
		// publishedEvents array.
		collection.upsert(dcKey, JsonObject.create().put("id", dcKey).put("type", "DC-EVENTS-TMP")
			.put("source", JsonObject.create().put("name", "Zed"))
			.put("forwardedHeaders", JsonObject.create().put("x-forwarded", "1"))
			.put("contextInfo", JsonObject.create().put("Env-ID", "e1"))
			.put("publishedEvents", JsonArray.create()));
		// The main document refers to the events document through eventsRef with a delete action,
		// after which the test expects the main document to disappear.
		JsonObject main = JsonObject.create().put("name", "Zed").put("deserializationType", Customer.class.getName())
			.put("key", JsonObject.create().put("entityType", "Customer").put("sequence", "cbkc").put("keyString", "Customer_cbkc"))
			.put("eventsRef", JsonArray.from(JsonObject.create().put("key", dcKey).put("date", 1L).put("action", "delete")));
		collection.upsert("Customer_cbkc", main);

		// mellano.delete.delay is 0 so the scheduled delete of the main document runs without
		// waiting.
		pluginConfig.updateConfiguration(Map.of("couchbase.seed.nodes", "127.0.0.1", "couchbase.bucket", "test",
			"couchbase.username", "test", "couchbase.password", "password", "mellano.delete.delay", "0"));
		// The helper takes a Jackson tree, so the Couchbase JsonObject is converted through its
		// JSON text.
		ICBKCEventMetadata metadata = eventHelper.getMetadataForDocument(new ObjectMapper().readTree(main.toString()));

		assertEquals("Zed", metadata.getSourceObject().get("name").asText());
		assertEquals("e1", metadata.getContextInfo().get("Env-ID"));
		assertTrue(eventHelper.isSameSharedEnvKey(metadata));
		// One entry in publishedEvents after the metadata is read is the helper's mark that the
		// event was published.
		assertEquals(1, collection.get(dcKey).contentAsObject().getArray("publishedEvents").size());
		// The delete is asynchronous, so the loop polls up to 50 times at 100 ms, about five
		// seconds, and stops early once the document is gone.
		for (int i = 0; i < 50 && !provider.getRawObjectList(List.of("Customer_cbkc")).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertTrue(provider.getRawObjectList(List.of("Customer_cbkc")).isEmpty(), "deleted after the delay");
	}

	@Test
	void cbkcClientClosingLeavesTheSharedClusterToTheOthers() {
		Map<String, String> properties = Map.of("couchbase.seed.nodes", "127.0.0.1", "couchbase.bucket", "test",
			"couchbase.username", "test", "couchbase.password", "password");
		CBKCCouchbaseClient closing = new CBKCCouchbaseClient(properties);
		CBKCCouchbaseClient running = new CBKCCouchbaseClient(properties);
		// Opens the connection on the client about to be closed as well, so close acts on a live
		// client.
		closing.getCouchbaseCollection();
		Collection collection = running.getCouchbaseCollection();

		// The running client's collection must still write and read after the other client closes.
		closing.close();
		collection.upsert("cbkc-shared", JsonObject.create().put("name", "Ann"));
		assertEquals("Ann", collection.get("cbkc-shared").contentAsObject().getString("name"));
		running.close();
	}
}
