/*
 * Drives the customers resource through MockMvc against the Couchbase provider, then reads the raw
 * stored documents to check what each call persisted. One test follows a customer through create,
 * a patch and a put guarded by If-Match, and delete. The other writes documents straight into the
 * bucket, then posts their keys to /cbkc/documents to check which ones pass and what record they
 * produce.
 */
package com.mellano.example.ms;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;

/**
 * The customers resource on the Couchbase stand-in, and the Kafka Connect host of the CBKC plugin.
 */
@SpringBootTest(properties = "cbkc.delete-delay=0")
@AutoConfigureMockMvc
class CustomersCouchbaseTest {

	@Autowired
	MockMvc mvc;

	@Autowired
	ICouchbaseDTOProvider provider;

	@Autowired
	ObjectMapper objectMapper;

	private JsonNode body(MvcResult result) throws Exception {
		return objectMapper.readTree(result.getResponse().getContentAsString());
	}

	@Test
	void customersPersistWithCasAndEvents() throws Exception {
		// The X-B3-TraceId header is expected to end up in the stored document's kafka_headers.
		MvcResult created = mvc.perform(post("/customers").contentType(MediaType.APPLICATION_JSON).header("X-B3-TraceId", "trace-1")
			.content("{\"name\":\"Ann\"}")).andExpect(status().isCreated()).andReturn();
		String id = body(created).get("id").asText();
		// The ETag arrives quoted; the quotes are stripped so it can be sent back as If-Match.
		String etag = created.getResponse().getHeader("ETag").replace("\"", "");

		JsonObject stored = provider.getRawObjectList(List.of(id)).iterator().next();
		assertEquals("Ann", stored.getString("name"));
		assertEquals("trace-1", stored.getObject("kafka_headers").getString("X-B3-TraceId"));
		// Creating the customer records exactly one event on its document.
		assertEquals(1, stored.getArray("events").size());

		String patch = "[{\"op\":\"replace\",\"path\":\"/name\",\"value\":\"Bob\"}]";
		mvc.perform(patch("/customers/" + id).contentType(MediaType.APPLICATION_JSON).header("If-Match", etag).content(patch))
			.andExpect(status().isOk());
		// The read carries an internal token because reads are fenced by the caller's claims, as
		// CustomersFencingAndCustomizationTest checks.
		mvc.perform(get("/customers/" + id).header("Authorization", CustomersFencingAndCustomizationTest.token("internal", true)))
			.andExpect(jsonPath("$.name").value("Bob"));
		// Repeating the patch with the old ETag fails with 412 because the first patch changed it;
		// a PUT with that ETag fails the same way.
		mvc.perform(patch("/customers/" + id).contentType(MediaType.APPLICATION_JSON).header("If-Match", etag).content(patch))
			.andExpect(status().isPreconditionFailed());
		mvc.perform(put("/customers/" + id).contentType(MediaType.APPLICATION_JSON).header("If-Match", etag)
			.content("{\"name\":\"Cid\"}")).andExpect(status().isPreconditionFailed());

		mvc.perform(delete("/customers/" + id)).andExpect(status().isNoContent());
		// After the 204, the document is still stored, flagged isDeleted instead of removed.
		assertTrue(provider.getRawObjectList(List.of(id)).iterator().next().getBoolean("isDeleted"));
	}

	@Test
	void connectHostFiltersAndHandlesEventReferences() throws Exception {
		Collection collection = provider.getClient().getBucket().defaultCollection();
		// An events document of type DC-EVENTS-TMP, holding a source and forwarded headers, with
		// no published events yet.
		collection.upsert("DC-EVENTS::host-test", JsonObject.create().put("type", "DC-EVENTS-TMP")
			.put("source", JsonObject.create().put("name", "Kim")).put("forwardedHeaders", JsonObject.create().put("x-fwd", "1"))
			.put("contextInfo", JsonObject.create()).put("publishedEvents", JsonArray.create()));
		// A customer document whose eventsRef points at that events document by its key.
		collection.upsert("Customer_host", JsonObject.create().put("name", "Kim")
			.put("deserializationType", "com.mellano.example.ms.model.Customer")
			.put("eventsRef", JsonArray.from(JsonObject.create().put("key", "DC-EVENTS::host-test").put("date", 5L).put("action", "update"))));

		// The events document itself does not pass. The customer passes, and its record is built
		// from the referenced events document: headers from forwardedHeaders, value.source from
		// its source.
		mvc.perform(post("/cbkc/documents/DC-EVENTS::host-test")).andExpect(jsonPath("$.passed").value(false));
		mvc.perform(post("/cbkc/documents/Customer_host")).andExpect(jsonPath("$.passed").value(true))
			.andExpect(jsonPath("$.record.headers.x-fwd").value("1"))
			.andExpect(jsonPath("$.record.value.source.name").value("Kim"));
		// Once the customer has passed, the events document lists one published event.
		assertEquals(1, collection.get("DC-EVENTS::host-test").contentAsObject().getArray("publishedEvents").size());
		// A DELETION for a key that has no document still passes.
		mvc.perform(post("/cbkc/documents/Customer_gone").param("type", "DELETION")).andExpect(jsonPath("$.passed").value(true));
	}
}
