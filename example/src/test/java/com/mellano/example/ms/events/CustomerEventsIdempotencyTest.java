/*
 * Sends customer events through the example's controller and checks how the database-events
 * binding handles a repeated message. The check covers both what the handler saw and the offset
 * the keeper committed to Kafka. A second test uses captured log output to check that a send
 * passes through the retry listeners.
 */
package com.mellano.example.ms.events;

import static org.assertj.core.api.Assertions.assertThat;

import com.mellano.msbase.concurrency.config.RetryConfig;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.logging.LogLevel;
import org.springframework.boot.logging.LoggingSystem;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * The customer-event bindings of the example: the keeper with point of no return db_transaction
 * commits at the first provider write and skips the duplicate before it writes; sends go through
 * the msb retry listeners.
 */
@SpringBootTest
@ExtendWith(OutputCaptureExtension.class)
class CustomerEventsIdempotencyTest {

	@Autowired
	private CustomerEventsController events;
	@Value("${spring.cloud.stream.kafka.binder.brokers}")
	private String brokers;

	@Test
	void dbTransactionKeeperCommitsAtTheFirstWriteAndSkipsTheDuplicate() throws Exception {
		// d0 is sent twice, and the handler must see it only once.
		events.send(CustomerChannels.CUSTOMERS_DB, List.of("d0", "d0", "d1"));
		// Polls up to 300 times at 100 ms, about 30 seconds, until two events have been handled,
		// because consumption happens apart from this thread.
		for (int i = 0; i < 300 && events.handled().getOrDefault(CustomerChannels.CUSTOMERS_DB, List.of()).size() < 2; i++) {
			Thread.sleep(100);
		}
		// Waits an extra half second so that a duplicate handled late would still show up before
		// the exact-list check.
		Thread.sleep(500);
		assertThat(events.handled()).containsEntry(CustomerChannels.CUSTOMERS_DB, List.of("d0", "d1"));

		// Uses the keeper's group id, because a consumer in that group can read the group's
		// committed offset without subscribing or polling.
		Map<String, Object> props = Map.of("bootstrap.servers", brokers, "group.id", "example_customer-db-events_IK",
				"key.deserializer", ByteArrayDeserializer.class, "value.deserializer", ByteArrayDeserializer.class);
		try (KafkaConsumer<byte[], byte[]> keeper = new KafkaConsumer<>(props)) {
			TopicPartition partition = new TopicPartition("customer-db-events", 0);
			OffsetAndMetadata committed = keeper.committed(Set.of(partition)).get(partition);
			// offset after d1, with the commit time as metadata
			assertThat(committed.offset()).isEqualTo(3);
			// The metadata must parse as a positive long.
			assertThat(Long.parseLong(committed.metadata())).isPositive();
		}
	}

	@Test
	void sendsGoThroughTheRetryListeners(CapturedOutput output) {
		// Raises the RetryConfig logger to DEBUG so that its listener messages reach the captured
		// output.
		LoggingSystem.get(getClass().getClassLoader()).setLogLevel(RetryConfig.class.getName(), LogLevel.DEBUG);
		events.send(CustomerChannels.CUSTOMERS_V1, List.of("r1"));
		// The send is checked only through these two log messages.
		assertThat(output).contains("onOpen retry:'0'", "Finished retryable method");
	}
}
