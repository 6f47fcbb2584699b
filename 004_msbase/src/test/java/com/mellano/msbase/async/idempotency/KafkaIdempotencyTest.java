/*
 * Runs the stream idempotency features end to end. Each broker test starts a full Spring Boot
 * application, sends JSON messages carrying a messageKey field, and waits until the matching
 * TestListeners list holds the keys that got through. start() derives every topic from a per-test
 * random UUID, so tests never read each other's messages, and turns the keeper on for keeperIn
 * with TestEvent at the consuming point of no return. The last test uses no broker: it drives
 * IdempotencyKeeperUpdater directly, with a mocked factory and a MockConsumer that fails once.
 */
package com.mellano.msbase.async.idempotency;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msb.wrapper.ISessionProvider;
import com.mellano.msbase.async.idempotency.exception.IdempotencyKeeperException;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyKeeperFactory;
import com.mellano.msbase.async.idempotency.implementation.IdempotencyKeeperUpdater;
import com.mellano.msbase.async.idempotency.implementation.MessageInfo;
import com.mellano.msbase.async.idempotency.model.IdempotencyKeeper;
import com.mellano.msbase.idempotency.MapIdempotencyCouchbaseHelper;
import com.mellano.msbase.idempotency.config.AsyncIdempotencyConfig;
import com.mellano.msbase.idempotency.config.IdempotencyConfig;
import com.mellano.msbase.idempotency.config.MessageInfoConfig;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import javax.inject.Provider;

import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetResetStrategy;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The stream idempotency jobs on an embedded broker: legacy dedupe, the Kafka idempotency keeper
 * (with its reload after a restart) and the multi-version topic migration.
 */
class KafkaIdempotencyTest {

	/**
	 * Started once for the class and destroyed after all tests.
	 */
	private static EmbeddedKafkaBroker broker;

	@SpringBootConfiguration
	@EnableAutoConfiguration
	@Import({IdempotencyConfig.class, AsyncIdempotencyConfig.class, MessageInfoConfig.class, TestListeners.class})
	static class App {
		@Bean
		MapIdempotencyCouchbaseHelper idempotencyCouchbaseHelper() {
			return new MapIdempotencyCouchbaseHelper();
		}

		@Bean
		ISessionProvider sessionProvider() {
			return () -> null;
		}
	}

	@BeforeAll
	static void startBroker() {
		// One broker with controlled shutdown and one partition per topic; the offset-2 commit and
		// the partition 7 check below rely on that single partition.
		broker = new EmbeddedKafkaBroker(1, true, 1);
		broker.afterPropertiesSet();
	}

	@AfterAll
	static void stopBroker() {
		broker.destroy();
	}

	private static ConfigurableApplicationContext start(String topic, String... properties) {
		// The caller's extra properties are added to these defaults, and every binding uses
		// consumer group g.
		return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(
				"spring.cloud.stream.enabled=true",
				"spring.cloud.stream.kafka.binder.brokers=" + broker.getBrokersAsString(),
				"spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
				"spring.cloud.stream.bindings.legacyIn.destination=" + topic + "-legacy",
				"spring.cloud.stream.bindings.keeperIn.destination=" + topic + "-keeper",
				"spring.cloud.stream.bindings.newIn.destination=" + topic + "-new",
				"spring.cloud.stream.default.group=g",
				"idempotency.async.enabled=true",
				"idempotency.async.ttl=600",
				"idempotency.async.cache-size=100",
				"idempotency.async.bindings.keeperIn.enabled=true",
				"idempotency.async.bindings.keeperIn.messages.TestEvent.enabled=true",
				"idempotency.async.bindings.keeperIn.messages.TestEvent.ponr=consuming")
				.properties(properties).run();
	}

	@SuppressWarnings("unchecked")
	private static void send(ConfigurableApplicationContext context, String topic, String... keys) {
		// Each payload is raw JSON bytes with no record key, and TestEvent's messageKey comes from
		// the body. flush pushes all of them out before the caller starts waiting.
		KafkaTemplate<Object, Object> template = context.getBean(KafkaTemplate.class);
		for (String key : keys) {
			template.send(topic, ("{\"messageKey\":\"" + key + "\"}").getBytes(StandardCharsets.UTF_8));
		}
		template.flush();
	}

	/** Waits until the listener handled the last key, then gives what it handled. */
	private static List<String> handled(ConfigurableApplicationContext context, Function<TestListeners, List<String>> list,
			String last) throws InterruptedException {
		// This is the listener's live list, so the loop sees keys as they arrive. It gives up
		// after 300 waits of 100 ms, about 30 s, and returns whatever arrived, so the assertion
		// fails on it.
		List<String> keys = list.apply(context.getBean(TestListeners.class));
		for (int i = 0; i < 300 && !keys.contains(last); i++) {
			Thread.sleep(100);
		}
		return keys;
	}

	@Test
	void legacyStreamListenerDedupeHandlesAKeyOnce() throws Exception {
		String topic = UUID.randomUUID().toString();
		// Enables the legacy dedupe for TestEvent on legacyIn; the keeper stays off there because
		// only keeperIn is enabled under idempotency.async.bindings.
		try (ConfigurableApplicationContext context = start(topic, "idempotency.messages.legacyIn.TestEvent.enabled=true")) {
			send(context, topic + "-legacy", "a", "a", "b");
			// Waiting for b is enough: the single partition is consumed in order, so the second a
			// has already been skipped by then.
			assertThat(handled(context, l -> l.legacy, "b")).containsExactly("a", "b");
		}
	}

	@Test
	void keeperSkipsDuplicatesAndReloadsThemAfterARestart() throws Exception {
		String topic = UUID.randomUUID().toString();
		try (ConfigurableApplicationContext context = start(topic)) {
			send(context, topic + "-keeper", "k0", "k0", "k1");
			// The second copy of k0 is skipped as a duplicate.
			assertThat(handled(context, l -> l.keeper, "k1")).containsExactly("k0", "k1");
			// the reload window (ttl, in seconds) reaches back past the last commit's second
			Thread.sleep(1500);
			send(context, topic + "-keeper", "k2");
			assertThat(handled(context, l -> l.keeper, "k2")).containsExactly("k0", "k1", "k2");
		}
		// A new context on the same topic stands in for a restart. Its fresh TestListeners list
		// starts empty, and k0 and k2, handled by the previous run, must be skipped through the
		// reloaded keeper, leaving only k3.
		try (ConfigurableApplicationContext context = start(topic)) {
			send(context, topic + "-keeper", "k0", "k2", "k3");
			assertThat(handled(context, l -> l.keeper, "k3")).containsExactly("k3");

			// a message of a partition the keeper does not hold is refused
			context.getBean(MessageInfo.class).reset(topic + "-keeper", 7, 0);
			// MessageInfo is thread-local, so the reset above and this key affect only the test
			// thread, which is the thread the updater reads them from below.
			context.getBean(MessageInfo.class).setMessageKey("k3");
			IIdempotencyKeeperUpdater updater = context.getBean("idempotencyKeeperUpdater", IIdempotencyKeeperUpdater.class);
			// Partition 7 does not exist in this one-partition topic, so the keeper cannot hold
			// it.
			assertThatThrownBy(updater::updateIdempotencyKeeperOffset).isInstanceOf(IdempotencyKeeperException.class)
					.hasMessageContaining("not assigned");
		}
	}

	@Test
	void newBindingSkipsTheKeysTheOldGroupConsumed() throws Exception {
		String topic = UUID.randomUUID().toString();
		String oldTopic = topic + "-old";
		// This context only sends m1 and m2 to the old topic; none of its bindings listens there.
		try (ConfigurableApplicationContext context = start(topic)) {
			send(context, oldTopic, "m1", "m2");
		}
		// the old version of the service consumed m1 and m2
		Map<String, Object> props = Map.of("bootstrap.servers", broker.getBrokersAsString(), "group.id", "old-app",
				"key.deserializer", ByteArrayDeserializer.class, "value.deserializer", ByteArrayDeserializer.class);
		try (KafkaConsumer<byte[], byte[]> old = new KafkaConsumer<>(props)) {
			// Committing offset 2 on partition 0 for group old-app marks offsets 0 and 1, that is
			// m1 and m2, as consumed without reading them.
			old.commitSync(Map.of(new TopicPartition(oldTopic, 0), new OffsetAndMetadata(2)));
		}
		// Maps the newIn channel to the old topic and group, so the new binding checks each key
		// against what old-app has already consumed.
		try (ConfigurableApplicationContext context = start(topic,
				"idempotency.multiversions.asyncConsumer.enabled=true",
				"idempotency.multiversions.asyncConsumer.ttl=600",
				"idempotency.multiversions.asyncConsumer.maxCacheSize=100",
				"idempotency.multiversions.asyncConsumer.safetyInterval=600000",
				"idempotency.multiversions.asyncConsumer.bindings.orders.enabled=true",
				"idempotency.multiversions.asyncConsumer.bindings.orders.channelName=newIn",
				"idempotency.multiversions.asyncConsumer.bindings.orders.correspondingTopic=" + oldTopic,
				"idempotency.multiversions.asyncConsumer.bindings.orders.correspondingConsumerGroup=old-app")) {
			send(context, topic + "-new", "m1", "m2", "m3");
			// m1 and m2 are skipped as consumed by the old group; only m3 reaches the listener.
			assertThat(handled(context, l -> l.newVersion, "m3")).containsExactly("m3");
		}
	}

	@Test
	void aKeyWhoseCommitFailedIsNotADuplicateWhenDeliveredAgain() {
		AtomicBoolean failCommit = new AtomicBoolean(true);
		// The first commitSync throws CommitFailedException and later calls pass through, so only
		// the first update fails.
		IdempotencyKeeper keeper = new IdempotencyKeeper("t", "g", 10, 600, () -> new MockConsumer<>(OffsetResetStrategy.EARLIEST) {
			@Override
			public synchronized void commitSync(Map<TopicPartition, OffsetAndMetadata> offsets) {
				if (failCommit.getAndSet(false)) {
					throw new CommitFailedException();
				}
				super.commitSync(offsets);
			}
		});
		// The keeper must hold partition 0, the partition MessageInfo reports below, or the update
		// would be refused as in the restart test.
		keeper.assignPartition(0);
		IdempotencyKeeperFactory factory = mock(IdempotencyKeeperFactory.class);
		when(factory.getIdempotencyKeeper("t")).thenReturn(Optional.of(keeper));
		MessageInfo message = new MessageInfo();
		message.reset("t", 0, 5);
		message.setMessageKey("k");
		IdempotencyKeeperUpdater updater = new IdempotencyKeeperUpdater();
		// The updater's injected fields are filled by reflection, so no Spring context is needed.
		ReflectionTestUtils.setField(updater, "idempotencyKeeperFactory", factory);
		ReflectionTestUtils.setField(updater, "messageInfoProvider", (Provider<MessageInfo>) () -> message);

		// The first update fails on the commit. The second must then go through, and only after it
		// is k reported as handled, so the failed attempt did not leave k counted.
		assertThatThrownBy(updater::updateIdempotencyKeeperOffset).isInstanceOf(IdempotencyKeeperException.class);
		updater.updateIdempotencyKeeperOffset();
		assertThat(keeper.handledMessage("k")).isTrue();
	}
}
