/*
 * Exercises the key classes and services from KeyServiceConfig, with a fresh application context
 * per test. It covers the set-key services that give a DTO its key, the factory and JSON formatter
 * that round-trip keys, equality across the complex key classes, and the numeric-id mode. The
 * expected strings show how key text nests: a child key's text starts with its root's, and a
 * versioned key ends with its version.
 */
package com.mellano.msbase.repository.key;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.mellano.msbase.repository.config.KeyServiceConfig;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.implementation.ComplexKey;
import com.mellano.msbase.repository.key.implementation.ComplexVersionedKey;
import com.mellano.msbase.repository.key.implementation.RecursiveComplexKey;
import com.mellano.msbase.repository.key.implementation.RecursiveComplexVersionedKey;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.key.implementation.VersionedKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.key.services.interfaces.IKeyJsonFormatter;
import com.mellano.msbase.repository.key.services.interfaces.ISetComplexKeyService;
import com.mellano.msbase.repository.key.services.interfaces.ISetComplexVersionedKeyService;
import com.mellano.msbase.repository.key.services.interfaces.ISetKeyService;
import com.mellano.msbase.repository.key.services.interfaces.ISetVersionedKeyService;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.util.TestPropertyValues;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class KeyServicesTest {

	/**
	 * A minimal DTO holding only a key, with inert optimistic-locking accessors. Each subclass
	 * below fixes K to one key class.
	 */
	static class Dto<K> implements IBaseDTO<K> {
		K key;
		public K getKey() { return key; }
		public void setKey(K key) { this.key = key; }
		public String getOptimisticLockingValue() { return null; }
		public void setOptimisticLockingValue(String value) { }
	}
	static class SimpleDto extends Dto<SimpleKey> { }
	static class VersionedDto extends Dto<VersionedKey> { }
	static class ComplexDto extends Dto<ComplexKey> { }
	static class ComplexVersionedDto extends Dto<ComplexVersionedKey> { }

	/**
	 * The generateNumericId property is applied before register and refresh, so KeyServiceConfig's
	 * beans see it when they are created. Callers close the context with try-with-resources.
	 */
	private static AnnotationConfigApplicationContext context(boolean generateNumericId) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
		TestPropertyValues.of("msb.couchbasekey.generateNumericId=" + generateNumericId).applyTo(ctx);
		ctx.register(KeyServiceConfig.class);
		ctx.refresh();
		return ctx;
	}

	@Test
	void setKeyServicesGiveDocumentIdsFromExplicitIds() {
		try (AnnotationConfigApplicationContext ctx = context(false)) {
			SimpleDto root = new SimpleDto();
			ctx.getBean(ISetKeyService.class).setKey(root, "Customer", "1");
			assertEquals("Customer_1", root.getKey().getKeyString());

			VersionedDto versioned = new VersionedDto();
			ctx.getBean(ISetVersionedKeyService.class).setKey(versioned, "Order", "7");
			// No version is passed, and the key text is expected to end in _1.
			assertEquals("Order_7_1", versioned.getKey().toString());

			ComplexDto child = new ComplexDto();
			ctx.getBean(ISetComplexKeyService.class).setKey(child, "Child", root.getKey(), "9");
			// The child key text is the root text followed by the child's entity type and
			// sequence: Customer_1 then _Child_9.
			assertEquals("Customer_1_Child_9", child.getKey().getKeyString());

			ComplexVersionedDto grandChild = new ComplexVersionedDto();
			ctx.getBean(ISetComplexVersionedKeyService.class).setKey(grandChild, "Line", "3", child.getKey(), "4");
			// Arguments go entity type, version, parent key, sequence. Version 3 comes last in the
			// text, giving the child text followed by _Line_4_3.
			assertEquals("Customer_1_Child_9_Line_4_3", grandChild.getKey().getKeyString());

			// "ET_seq" given as an id carries its own entity type
			SimpleDto parsed = new SimpleDto();
			// Each id given in this form is expected to print back unchanged, including one with
			// an extra underscore part and one with nothing after the underscore.
			ctx.getBean(ISetKeyService.class).setKey(parsed, "Customer_5");
			assertEquals("Customer", parsed.getKey().getEntityType());
			assertEquals("Customer_5", parsed.getKey().toString());
			ctx.getBean(ISetKeyService.class).setKey(parsed, "Customer_5_a");
			assertEquals("Customer_5_a", parsed.getKey().toString());
			ctx.getBean(ISetKeyService.class).setKey(parsed, "Customer_");
			assertEquals("Customer_", parsed.getKey().toString());
		}
	}

	@Test
	void keyJsonRoundTripKeepsClassAndDocumentId() throws Exception {
		try (AnnotationConfigApplicationContext ctx = context(false)) {
			// The factory returns a key of the requested class, filled field by field below.
			IKeyFactory factory = ctx.getBean(IKeyFactory.class);
			IKeyJsonFormatter formatter = ctx.getBean(IKeyJsonFormatter.class);

			SimpleKey root = factory.getKey(SimpleKey.class);
			root.setEntityType("Root");
			root.setSequence("1");
			VersionedKey versioned = factory.getKey(VersionedKey.class);
			versioned.setEntityType("Order");
			versioned.setSequence("7");
			versioned.setVersion("2");
			ComplexKey child = factory.getKey(ComplexKey.class);
			child.setEntityType("Child");
			child.setSequence("9");
			child.setRootKey(root);
			ComplexVersionedKey versionedChild = factory.getKey(ComplexVersionedKey.class);
			versionedChild.setEntityType("Line");
			versionedChild.setSequence("4");
			versionedChild.setVersion("3");
			versionedChild.setRootKey(root);
			ComplexKey tenant = factory.getKey(ComplexKey.class);
			tenant.setEntityType("Tenant");
			tenant.setSequence("7");

			// The round trip must keep the concrete class, not just an IKey, and the same key
			// text. tenant has no root key, covering a complex key without a parent.
			for (IKey key : new IKey[] {versioned, child, versionedChild, tenant}) {
				IKey back = formatter.fromJson(formatter.toJson(key));
				assertEquals(key.getClass(), back.getClass());
				assertEquals(key.getKeyString(), back.getKeyString());
			}
			SimpleKey simple = factory.getKey(SimpleKey.class);
			simple.setEntityType("Customer");
			simple.setSequence("1");
			// A SimpleKey is compared by equals, which checks entity type and sequence. Its
			// setKeyString ignores the stored text, so the read-back text is rebuilt from those
			// fields.
			assertEquals(simple, formatter.fromJson(formatter.toJson(simple)));
		}
	}

	@Test
	void complexKeysDifferInSequenceAndFromNull() {
		// For each of the three complex kinds, keys with the same entity type and different
		// sequences must differ, and none may equal null. No root key is set on any of them.
		for (Supplier<SimpleKey> kind : List.<Supplier<SimpleKey>>of(ComplexVersionedKey::new, RecursiveComplexKey::new,
				RecursiveComplexVersionedKey::new)) {
			SimpleKey line4 = kind.get();
			line4.setEntityType("Line");
			line4.setSequence("4");
			SimpleKey line5 = kind.get();
			line5.setEntityType("Line");
			line5.setSequence("5");
			assertNotEquals(line4, line5);
			assertFalse(line4.equals(null));
		}
	}

	@Test
	void generateNumericIdPrintsOnlyTheSequenceAndSurvivesJson() throws Exception {
		// With numeric ids the key prints only its sequence. onlySequence is carried in the JSON,
		// so the read-back key prints the same.
		try (AnnotationConfigApplicationContext ctx = context(true)) {
			SimpleDto dto = new SimpleDto();
			ctx.getBean(ISetKeyService.class).setKey(dto, "Customer", "101");
			assertEquals("101", dto.getKey().getKeyString());
			IKeyJsonFormatter formatter = ctx.getBean(IKeyJsonFormatter.class);
			assertEquals("101", formatter.fromJson(formatter.toJson(dto.getKey())).toString());

			VersionedDto versioned = new VersionedDto();
			ctx.getBean(ISetVersionedKeyService.class).setKey(versioned, "Order", "5", "102");
			// Here the arguments are entity type, version, sequence: 102 is the sequence and 5 the
			// version, giving 102_5 with the entity type left out.
			assertEquals("102_5", versioned.getKey().toString());
		}
	}
}
