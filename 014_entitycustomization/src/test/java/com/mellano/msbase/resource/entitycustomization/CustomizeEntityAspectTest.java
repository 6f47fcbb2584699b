/*
 * Checks the entity customization aspect around @CustomizeEntity mapper methods, with TestMapper
 * and PlainMapper registered as beans of a fresh context and the scripts loaded from the
 * configured location. For TestMapper, the scripts fill in missing values, validate the mapped
 * entity and report through ProviderRegistry how often validation ran. PlainMapper shows that a
 * mapper with no script of its own is left alone.
 */
package com.mellano.msbase.resource.entitycustomization;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mellano.msnextlcust.ProviderRegistry;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * The customization aspect on woven mappers, with the scripts of customization-test/mappers.js.
 */
class CustomizeEntityAspectTest {

	/**
	 * Mutable bean, so the scripts can read and set name and nickname through its accessors.
	 */
	public static class Entity {
		private String name;
		private String nickname;

		public Entity(String name, String nickname) {
			this.name = name;
			this.nickname = nickname;
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getNickname() { return nickname; }
		public void setNickname(String nickname) { this.nickname = nickname; }
	}

	public static class TestMapper {
		/**
		 * Copies the source; the aspect takes the first argument as the entity it works on.
		 */
		@CustomizeEntity
		public Entity toEntity(Entity source) {
			return new Entity(source.getName(), source.getNickname());
		}

		@CustomizeEntity
		public Entity create() {
			return new Entity("x", null);
		}
	}

	public static class PlainMapper {
		@CustomizeEntity
		public Entity toEntity(Entity source) {
			return new Entity(source.getName(), null);
		}
	}

	/**
	 * The classpath*: pattern loads every .js file under customization-test on the classpath.
	 */
	private final ApplicationContextRunner runner = new ApplicationContextRunner()
			.withUserConfiguration(EntityCustomizationConfig.class, TestMapper.class, PlainMapper.class)
			.withPropertyValues("com.mellano.fndmisc.digital.customization.location=classpath*:customization-test/*.js");

	@Test
	void mapCopiesIfAbsentAndValidatesOnce() {
		runner.run(context -> {
			TestMapper mapper = context.getBean(TestMapper.class);
			// The nickname is missing, so it is copied from the name "Ann".
			assertThat(mapper.toEntity(new Entity("Ann", null)).getNickname()).isEqualTo("Ann");
			// A nickname that is present ("Annie") is not overwritten.
			Entity kept = mapper.toEntity(new Entity("Ann", "Annie"));
			assertThat(kept.getNickname()).isEqualTo("Annie");
			assertThat(kept.getName()).isEqualTo("Ann");
			// woven caller and callee: map and validate run once per call
			assertThat(((Number) context.getBean(ProviderRegistry.class).invoke("validationCount")).intValue()).isEqualTo(2);
		});
	}

	@Test
	void validationErrorsAndNoArgumentAreRefused() {
		runner.run(context -> {
			TestMapper mapper = context.getBean(TestMapper.class);
			// An empty name breaks two rules; the message starts with a header line and joins the
			// errors with a comma and a line break.
			assertThatThrownBy(() -> mapper.toEntity(new Entity("", null)))
					.hasMessage("Entity Validation Errors:\nname must not be empty,\nname is required");
			assertThatThrownBy(mapper::create).hasMessageStartingWith("CustomizeEntity Aspect assumes first argument");
		});
	}

	@Test
	void noScriptIsANoOp() {
		runner.run(context -> {
			// An empty name passes and the nickname stays null, so no mapping or validation runs
			// for this mapper.
			Entity entity = context.getBean(PlainMapper.class).toEntity(new Entity("", null));
			assertThat(entity.getNickname()).isNull();
			assertThat(entity.getName()).isEmpty();
		});
	}
}
