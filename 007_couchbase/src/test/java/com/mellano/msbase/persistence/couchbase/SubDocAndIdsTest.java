/*
 * Tests sub-documents, id generation and two helpers against Couchbase, with the provider's ids
 * from generator type S. Line objects under ComplexKeys are stored inside the document of their
 * root Note, found through the root's keyPathMap, and changed by sub-document updates and by
 * direct mutation with and without CAS checking. Array insertion must keep each key's path after a
 * prepend. Each generator type from CouchbaseIdGeneratorFactory must give 50 distinct ids in its
 * own format, the idempotency aspect must update the keeper once per message at the DB_TRANSACTION
 * point, and the helpers record a TTL per entity type.
 */
package com.mellano.msbase.persistence.couchbase;

import static org.junit.jupiter.api.Assertions.*;

import com.mellano.msbase.persistence.couchbase.CouchbaseTestContext.Note;
import com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.async.SubDocData;
import com.mellano.msbase.persistence.couchbase.async.SubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.SubDocUpdate;
import com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper;
import com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.utils.CouchbaseIdGeneratorFactory;
import com.mellano.msbase.repository.key.implementation.ComplexKey;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msb.async.interfaces.idempotency.IMessageInfo;
import com.mellano.msb.async.interfaces.idempotency.PONR;
import com.mellano.msbase.persistence.couchbase.idempotency.CouchbaseAsyncIdempotencyAspect;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Provider;

import org.aspectj.lang.Aspects;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(classes = CouchbaseTestContext.class, properties = {
	"couchbase.cluster.cluster-url=127.0.0.1",
	"couchbase.providers.main.bucket-name=test",
	"couchbase.providers.main.username=test",
	"couchbase.providers.main.password=password",
	"msb.objectid.generator.type=S" })
class SubDocAndIdsTest {

	@Autowired
	ICouchbaseDTOProvider provider;

	/** A partial DTO stored inside its root's document. */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Line extends KeyCouchbaseDTO<ComplexKey> {
		private static final long serialVersionUID = 1L;
		public String item;
		public int qty;
	}

	@Test
	void subDocumentsUnderComplexKey() {
		SimpleKey rootKey = new SimpleKey();
		rootKey.setEntityType("Order");
		rootKey.setSequence(provider.getIdGenerator().generateID("Order"));
		Note root = new Note();
		root.setKey(rootKey);
		root.text = "order";
		// The root is inserted first, since the Line is stored inside the root's document.
		provider.insert(root);

		ComplexKey lineKey = new ComplexKey();
		lineKey.setRootKey(rootKey);
		lineKey.setEntityType("Line");
		lineKey.setSequence("1");
		Line line = new Line();
		line.setKey(lineKey);
		line.item = "pen";
		line.qty = 2;
		// Stores the Line under the path lines of the root document; the root's keyPathMap then
		// maps the line key's string to that path.
		provider.insertSubDocAt(line, "lines");

		// Reading by the complex key alone finds the Line inside its root.
		Line read = (Line) provider.get(List.<IKey>of(lineKey), Line.class).get(0);
		assertEquals("pen", read.item);
		JsonObject stored = provider.getRawObjectList(List.of(rootKey.toString())).iterator().next();
		assertTrue(stored.getObject("keyPathMap").containsKey(lineKey.toString()));

		String path = stored.getObject("keyPathMap").getString(lineKey.toString());
		Line byPath = (Line) provider.get(rootKey, List.of(path), Line.class).get(0);
		assertEquals(2, byPath.qty);

		// Upserts qty inside the Line's own sub-document, located from its key.
		provider.updateSubDocAt(new SubDocUpdate(lineKey, new SubDocData(SubDocOperation.UPSERT, "qty", 5)));
		assertEquals(5, ((Line) provider.get(List.<IKey>of(lineKey), Line.class).get(0)).qty);

		// The root's current CAS, taken from its optimistic locking value.
		long cas = Long.parseLong(provider.get(List.of(rootKey.toString()), Note.class).get(0).getOptimisticLockingValue());
		// Succeeds with a default ExecuteWrapper; this write changes the root's CAS, so cas is
		// stale afterwards.
		provider.directSubDocMutate(rootKey.toString(), cas, List.of(new SubDocData(SubDocOperation.UPSERT, "text", "direct")), new ExecuteWrapper());
		assertEquals("direct", ((Note) provider.get(List.of(rootKey.toString()), Note.class).get(0)).text);
		ExecuteWrapper withCas = new ExecuteWrapper();
		withCas.setUseCasForSubDocOperations(true);
		// With CAS checking on, the stale cas from before the last write makes the mutation fail.
		assertThrows(CouchbaseAggregateException.class, () -> provider.directSubDocMutate(rootKey.toString(), cas,
			List.of(new SubDocData(SubDocOperation.UPSERT, "text", "stale")), withCas));
	}

	@Test
	void prependedSubDocumentKeepsItsKeyPath() {
		SimpleKey rootKey = new SimpleKey();
		rootKey.setEntityType("Order");
		rootKey.setSequence(provider.getIdGenerator().generateID("Order"));
		Note root = new Note();
		root.setKey(rootKey);
		provider.insert(root);
		List<ComplexKey> lineKeys = new ArrayList<>();
		for (String item : List.of("A", "B", "C")) {
			ComplexKey lineKey = new ComplexKey();
			lineKey.setRootKey(rootKey);
			lineKey.setEntityType("Line");
			lineKey.setSequence(item);
			lineKeys.add(lineKey);
			Line line = new Line();
			line.setKey(lineKey);
			line.item = item;
			// A and B are appended and C is prepended, which puts C ahead of the earlier entries
			// in the items array; each key must still reach its own entry.
			provider.insertSubDocArrAt(line, "items[]", item.equals("C") ? ArraySubDocOperation.PREPEND : ArraySubDocOperation.APPEND);
		}
		for (ComplexKey lineKey : lineKeys) {
			assertEquals(lineKey.getSequence(), ((Line) provider.get(List.<IKey>of(lineKey), Line.class).get(0)).item);
		}
	}

	@Test
	void generatorTypesGiveNewIds() {
		// The factory's create needs the async operation fields, so those of the provider's own
		// generator are reused through reflection.
		CouchbaseAsyncOperationFields fields = (CouchbaseAsyncOperationFields) ReflectionTestUtils.getField(provider.getIdGenerator(), "couchbaseAsyncOperationFields");
		for (String type : List.of("S", "N", "R", "T")) {
			CouchbaseIdGeneratorFactory factory = new CouchbaseIdGeneratorFactory();
			ReflectionTestUtils.setField(factory, "idGeneratorType", type);
			ReflectionTestUtils.setField(factory, "initial", 1L);
			ReflectionTestUtils.setField(factory, "randomSize", 7);
			ReflectionTestUtils.setField(factory, "numericA", 699015293740230161L);
			ReflectionTestUtils.setField(factory, "numericB", 808754369805225830L);
			ReflectionTestUtils.setField(factory, "maxLength", 18);
			ReflectionTestUtils.setField(factory, "nodeId", 3);
			IObjectIDGenerator generator = factory.create(fields);
			Set<String> ids = new HashSet<>();
			for (int i = 0; i < 50; i++) {
				ids.add(generator.generateID("Gen" + type));
			}
			// The set drops duplicates, so a size of 50 means every id was distinct.
			assertEquals(50, ids.size(), type);
			String id = ids.iterator().next();
			switch (type) {
				// Type R ids must have the layout of a version-4 UUID, with 4 leading the third
				// group.
				case "R":
					assertTrue(id.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"), id);
					break;
				case "T":
					// Type T: the id divided by 100000 must be within a minute of the current
					// milliseconds counted from the offset used here, and the two digits above the
					// last three must be nodeId 3; an id of 12345603123 gives 123456 and 3.
					long now = System.currentTimeMillis() - 1577836800000L;
					assertTrue(Math.abs(Long.parseLong(id) / 100000 - now) < 60000, id);
					assertEquals(3, Long.parseLong(id) / 1000 % 100);
					break;
				default:
					// Types S and N: digits only, no longer than maxLength 18.
					assertTrue(id.length() <= 18 && id.chars().allMatch(Character::isDigit), id);
			}
		}
	}

	@Test
	void writesAdvanceTheIdempotencyKeeperAtDbTransactionPonr() {
		// The aspect instance comes from AspectJ rather than Spring, so its fields are set
		// directly; the changes apply to every advised write until reset.
		CouchbaseAsyncIdempotencyAspect aspect = Aspects.aspectOf(CouchbaseAsyncIdempotencyAspect.class);
		AtomicInteger updates = new AtomicInteger();
		// Held in an array so the anonymous message sees the PONR change made later.
		PONR[] ponr = { PONR.DB_TRANSACTION };
		IMessageInfo message = new IMessageInfo() {
			public PONR getPonr() { return ponr[0]; }
			public boolean isKeeperOffsetUpdated() { return updates.get() > 0; }
		};
		ReflectionTestUtils.setField(aspect, "idempotencyKeeperUpdater", (IIdempotencyKeeperUpdater) updates::incrementAndGet);
		ReflectionTestUtils.setField(aspect, "messageInfoProvider", (Provider<IMessageInfo>) () -> message);
		try {
			Runnable write = () -> {
				Note note = new Note();
				SimpleKey key = new SimpleKey();
				key.setEntityType("Kept");
				key.setSequence(provider.getIdGenerator().generateID("Kept"));
				note.setKey(key);
				provider.insert(note);
			};
			// Two writes in one message: the first updates the keeper, after which
			// isKeeperOffsetUpdated is true, so the second must not.
			write.run();
			write.run();
			assertEquals(1, updates.get(), "once per message");
			updates.set(0);
			// At the CONSUMING point a write must not touch the keeper at all.
			ponr[0] = PONR.CONSUMING;
			write.run();
			assertEquals(0, updates.get());
		} finally {
			// Clears the counting updater so writes in later tests do not reach it.
			ReflectionTestUtils.setField(aspect, "idempotencyKeeperUpdater", null);
		}
	}

	@Test
	void helperBeansUseTtlByEntityType(@Autowired IIdempotencyCouchbaseHelper idempotency, @Autowired IApplicationContextCouchbaseHelper context) {
		Note note = new Note();
		SimpleKey key = new SimpleKey();
		key.setEntityType("Idem");
		key.setSequence(provider.getIdGenerator().generateID("Idem"));
		note.setKey(key);
		note.text = "x";
		// TTL 100 for entity type Idem; the last assertion shows it lands in the provider
		// properties' expirationByType.
		idempotency.setTtl("Idem", 100);
		idempotency.insert(note);
		Note locked = (Note) idempotency.getLocked(key.toString(), Note.class);
		// The lock taken by getLocked is released before the update.
		idempotency.unlock(locked);
		locked.text = "y";
		idempotency.update(locked);
		assertEquals("y", ((Note) idempotency.get(key.toString(), Note.class)).text);
		context.setTtl("Idem", 100);
		Note again = (Note) context.get(key.toString(), Note.class);
		// Deletion through the context helper; the provider then finds nothing under the key.
		context.delete(again);
		assertTrue(provider.get(List.of(key.toString()), Note.class).isEmpty());
		assertEquals(100, provider.getProviderProperties().getExpirationByType().get("Idem"));
	}
}
