/*
 * Holds the Kafka consumers opened during one reload and closes them all when the
 * try-with-resources block ends. Consumers are cached by topic and group, so a repeated request
 * returns the same instance. Polling consumers use the group name with an _MVI suffix and are
 * assigned the context's partition directly.
 */
package com.mellano.msbase.async.idempotency.implementation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MutilVersionContext implements AutoCloseable {

	private static final Logger LOGGER = LoggerFactory.getLogger(MutilVersionContext.class);
	private final IdempotencyKeeperFactory factory;
	private final int partition;
	/**
	 * Keyed by "topic@group"; each key maps to one consumer for the life of the context.
	 */
	private final Map<String, KafkaConsumer<byte[], byte[]>> consumers;

	public MutilVersionContext(IdempotencyKeeperFactory factory, int partition) {
		this.factory = factory;
		this.partition = partition;
		this.consumers = new HashMap<>();
	}

	public KafkaConsumer<byte[], byte[]> openKafkaConsumer(String topic, String group) {
		return this.consumers.computeIfAbsent(new StringBuilder().append(topic).append("@").append(group).toString(),
				g -> this.factory.openKafkaConsumer(group));
	}

	public KafkaConsumer<byte[], byte[]> openPollingKafkaConsumer(String topic, String group) {
		KafkaConsumer<byte[], byte[]> consumer = openKafkaConsumer(topic, new StringBuilder().append(group).append("_MVI").toString());
		// The partition is assigned again on every call, including when the cached consumer is
		// returned.
		consumer.assign(Collections.singleton(new TopicPartition(topic, this.partition)));
		return consumer;
	}

	@Override
	public void close() {
		// Failures are logged per consumer rather than rethrown, so one failed close does not
		// leave the rest open.
		this.consumers.forEach(this::close);
		this.consumers.clear();
	}

	private void close(String group, KafkaConsumer<?,?> consuemr ) {
		try {
			consuemr.close();
		} catch(Exception e) {
			LOGGER.warn("Failed to close the consumer for {}. The error was: {} ", group, e.getMessage());
		}
	}
}
