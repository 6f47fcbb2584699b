/*
 * Runs the Couchbase DTO provider against the server that CouchbaseTestContext starts. It
 * exercises insert, get, update, upsert, delete, locking, raw reads, sub-document writes, id
 * generation and queries on stored documents. Customer documents count as data-consistency
 * resources, so writing them also stores events, headers and deletion markers. The tests read
 * these back both as raw JSON and through DataConsistencyEventsProvider. Each test makes its own
 * keys from the id generator, so no test depends on another's documents.
 */
package com.mellano.msbase.persistence.couchbase;

import static org.junit.jupiter.api.Assertions.*;

import com.mellano.msbase.persistence.couchbase.CouchbaseTestContext.Customer;
import com.mellano.msbase.persistence.couchbase.CouchbaseTestContext.Note;
import com.mellano.msbase.persistence.couchbase.SubDocAndIdsTest.Line;
import com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper;
import com.mellano.msbase.persistence.couchbase.async.SubDocData;
import com.mellano.msbase.persistence.couchbase.async.SubDocOperation;
import com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO;
import com.mellano.msbase.repository.key.implementation.ComplexKey;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The same settings as CouchbaseTestContext.PROPERTIES: one provider named main on bucket test,
 * Customer listed as a data-consistency resource, and generator type S for ids.
 */
@SpringBootTest(classes = CouchbaseTestContext.class, properties = {
	"couchbase.cluster.cluster-url=127.0.0.1",
	"couchbase.providers.main.bucket-name=test",
	"couchbase.providers.main.username=test",
	"couchbase.providers.main.password=password",
	"data-consistency.resource-managment-settings-list[0].dto-class=Customer",
	"msb.objectid.generator.type=S" })
class CouchbaseDTOProviderTest {

	@Autowired
	ICouchbaseDTOProvider provider;

	@Autowired
	DataConsistencyEventsProvider eventsProvider;

	// Builds a SimpleKey from type and sequence and sets it, so the document id comes from these
	// two values. The generic bound lets each caller keep its concrete DTO type.
	private static <T extends com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO<SimpleKey>> T withKey(T dto, String type, String seq) {
		SimpleKey key = new SimpleKey();
		key.setEntityType(type);
		key.setSequence(seq);
		dto.setKey(key);
		return dto;
	}

	@Test
	void crudWithCasAndLocks() {
		Note note = withKey(new Note(), "Note", provider.getIdGenerator().generateID("Note"));
		note.text = "first";
		Note inserted = (Note) provider.insert(note);
		String oldCas = inserted.getOptimisticLockingValue();
		assertNotNull(oldCas);

		Note read = (Note) provider.get(List.of(inserted.getDocumentId()), Note.class).get(0);
		assertEquals("first", read.text);
		read.text = "second";
		provider.update(read);

		// A new object with the same key but the CAS from before the update. The stored CAS
		// changed with that update, so this write must be refused.
		Note stale = withKey(new Note(), "Note", inserted.getKey().getSequence());
		stale.text = "stale";
		stale.setOptimisticLockingValue(oldCas);
		assertThrows(CouchbaseAggregateException.class, () -> provider.update(stale));

		// getLocked sees the committed update, and the lock is released before the raw read and
		// the delete that follow.
		Note locked = (Note) provider.getLocked(inserted.getDocumentId(), Note.class);
		assertEquals("second", locked.text);
		provider.unlock(locked);

		// The double cast views the raw results as JsonObjects; the stored JSON keeps the field
		// under its Java name, text.
		List<JsonObject> raw = (List<JsonObject>) (List<?>) List.copyOf(provider.getRawObjectList(List.of(inserted.getDocumentId())));
		assertEquals("second", raw.get(0).getString("text"));

		provider.delete(provider.get(List.of(inserted.getDocumentId()), Note.class).get(0));
		assertTrue(provider.get(List.of(inserted.getDocumentId()), Note.class).isEmpty());
		// read still holds the deleted document's key, so updating it now fails as well.
		assertThrows(CouchbaseAggregateException.class, () -> provider.update(read), "document not found");
	}

	@Test
	void lockTimeIsInSeconds() throws Exception {
		Note note = withKey(new Note(), "Note", provider.getIdGenerator().generateID("Note"));
		provider.insert(note);
		// With the lock time set to 1 second, the first lock has expired after the 2.1-second
		// sleep, so the second getLocked succeeds. The finally block restores 15 so that later
		// tests in the same context see the usual value.
		provider.getProviderProperties().setLockTime(1);
		try {
			provider.getLocked(note.getDocumentId(), Note.class);
			Thread.sleep(2100);
			provider.unlock(provider.getLocked(note.getDocumentId(), Note.class));
		} finally {
			provider.getProviderProperties().setLockTime(15);
		}
	}

	/** A root with its children in an array. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Shelf extends KeyCouchbaseDTO<SimpleKey> {
		private static final long serialVersionUID = 1L;
		public Note[] notes;
		public Note[] getNotes() { return notes; }
	}

	@Test
	void arrayChildrenGetTheRootCas() {
		Shelf shelf = withKey(new Shelf(), "Shelf", provider.getIdGenerator().generateID("Shelf"));
		shelf.notes = new Note[] { new Note() };
		provider.insert(shelf);
		Shelf read = (Shelf) provider.get(List.of(shelf.getDocumentId()), Shelf.class).get(0);
		// The child in the array reports the root document's CAS.
		assertEquals(read.getOptimisticLockingValue(), read.notes[0].getOptimisticLockingValue());
	}

	@Test
	void sequentialIdsCountUp() {
		// Generator type S gives consecutive numbers for one entity type, so the second id is the
		// first plus one.
		long first = Long.parseLong(provider.getIdGenerator().generateID("Seq"));
		assertEquals(first + 1, Long.parseLong(provider.getIdGenerator().generateID("Seq")));
	}

	@Test
	void internalModeAppendsEventsAndOutboxReadsThem() {
		Customer customer = withKey(new Customer(), "Customer", provider.getIdGenerator().generateID("Customer"));
		customer.name = "Ada";
		provider.insert(customer);

		// Because Customer is a resource, insert stores one event, writes the trace header as
		// X-B3-TraceId although CouchbaseTestContext supplies it in lower case, and leaves out the
		// security token.
		JsonObject stored = provider.getRawObjectList(List.of(customer.getDocumentId())).iterator().next();
		assertEquals(1, stored.getArray("events").size());
		assertEquals("abc", stored.getObject("kafka_headers").getString("X-B3-TraceId"));
		assertFalse(stored.containsKey("securityToken"));

		// The event's source comes back deserialized as a Customer, and the same message id shows
		// up in the full event scan.
		var events = eventsProvider.getEventsByKey(List.of(customer.getDocumentId()));
		assertEquals(1, events.size());
		assertEquals("Ada", ((Customer) events.get(0).getSource()).name);
		assertTrue(eventsProvider.getAllEvents().stream().anyMatch(e -> e.getMessageId().equals(events.get(0).getMessageId())));

		// Deleting the events removes the events field entirely rather than leaving an empty
		// array.
		eventsProvider.deleteEventsByKey(events);
		assertFalse(provider.getRawObjectList(List.of(customer.getDocumentId())).iterator().next().containsKey("events"));

		Customer again = (Customer) provider.get(List.of(customer.getDocumentId()), Customer.class).get(0);
		again.name = "Ada B";
		// The upsert after the events were cleared adds one new event, so the array holds exactly
		// one again.
		provider.upsert(again);
		stored = provider.getRawObjectList(List.of(customer.getDocumentId())).iterator().next();
		assertEquals("Ada B", stored.getString("name"));
		assertEquals(1, stored.getArray("events").size());

		// Deleting a resource keeps the document, marks it isDeleted and appends a second event,
		// of type delete, after the upsert's event.
		provider.delete(provider.get(List.of(customer.getDocumentId()), Customer.class).get(0));
		stored = provider.getRawObjectList(List.of(customer.getDocumentId())).iterator().next();
		assertTrue(stored.getBoolean("isDeleted"));
		assertEquals("delete", stored.getArray("events").getObject(1).getString("type"));
	}

	@Test
	void lowerCaseEnvIdHeaderReachesTheEvent() {
		Customer customer = withKey(new Customer(), "Customer", provider.getIdGenerator().generateID("Customer"));
		provider.insert(customer);
		var events = eventsProvider.getEventsByKey(List.of(customer.getDocumentId()));
		// The security headers supply env-id in lower case; the event carries it as Env-ID.
		assertEquals("e1", events.get(0).getHeaders().get("Env-ID"));
	}

	@Test
	void subDocumentListUpdateAddsNoEventsOutsideExternalMode() {
		// Builds two roots that each hold one Line, then updates both lines in a single call and
		// checks that neither root gains an eventsRef field.
		List<Line> lines = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			Customer customer = withKey(new Customer(), "Customer", provider.getIdGenerator().generateID("Customer"));
			provider.insert(customer);
			// the settings name "Customer"; this nested class is stored as "...CouchbaseTestContext$Customer"
			provider.directSubDocMutate(customer.getDocumentId(), 0, List.of(new SubDocData(SubDocOperation.UPSERT, "deserializationType", Customer.class.getCanonicalName())), new ExecuteWrapper());
			// The ComplexKey ties the line to its customer's key; the raw read below uses the
			// line's document id.
			ComplexKey lineKey = new ComplexKey();
			lineKey.setRootKey(customer.getKey());
			lineKey.setEntityType("Line");
			lineKey.setSequence("1");
			Line line = new Line();
			line.setKey(lineKey);
			provider.insertSubDocAt(line, "lines");
			// qty changes after the insert, so the batch update has something to write.
			line.qty = 3;
			lines.add(line);
		}
		provider.update(lines);
		for (Line line : lines) {
			assertFalse(provider.getRawObjectList(List.of(line.getDocumentId())).iterator().next().containsKey("eventsRef"));
		}
	}

	@Test
	void queryAndKeyspace() {
		Note note = withKey(new Note(), "Note", provider.getIdGenerator().generateID("Note"));
		note.text = "queried";
		provider.insert(note);
		// The keyspace path is the bucket name in backticks.
		assertEquals("`test`", provider.getKeyspacePath());
		// The query returns only META().id, and queryAndGet turns the ids into Note DTOs. Only
		// this test stores the text "queried", so the first hit is this note.
		List<? extends com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO> found = provider.queryAndGet(
			"SELECT META().id FROM " + provider.getKeyspacePath() + " WHERE text = 'queried'", Note.class);
		assertEquals(note.getDocumentId(), found.get(0).getDocumentId());
	}
}
