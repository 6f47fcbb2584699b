/*
 * Records a processed message in its topic's IdempotencyKeeper. It reads the current message
 * through the injected message-info provider and finds the keeper through
 * IdempotencyKeeperFactory. It then checks that the keeper owns the message's partition and that
 * the message key has not been handled, commits the next offset and remembers the key. A rejected
 * or failed update raises IdempotencyKeeperException or DuplicateMessageException and bumps the
 * keeper's skipped or failed counter.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msb.async.interfaces.idempotency.IIdempotencyKeeperUpdater;
import com.mellano.msb.asyncmessaging.message.intf.IMessageInfo;
import com.mellano.msbase.async.idempotency.exception.DuplicateMessageException;
import com.mellano.msbase.async.idempotency.exception.IdempotencyKeeperException;
import com.mellano.msbase.async.idempotency.model.IdempotencyKeeper;
import com.mellano.msbase.async.idempotency.model.PartitionOffsetPair;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdempotencyKeeperUpdater implements IIdempotencyKeeperUpdater {

	@Inject
	private IdempotencyKeeperFactory idempotencyKeeperFactory;
	@Inject
	private Provider<IMessageInfo> messageInfoProvider;

	private static final Logger LOGGER = LoggerFactory.getLogger(IdempotencyKeeperUpdater.class);

	/**
	 * Does nothing when the message has no topic or when the factory holds no keeper for that
	 * topic.
	 */
	@Override
	public void updateIdempotencyKeeperOffset() {
		IMessageInfo asyncIdempotecyMessage = messageInfoProvider.get();

		String topicName = asyncIdempotecyMessage.getTopic();
		if (topicName == null) {
			LOGGER.debug("The current message has no associated topic");
			return;
		}

		final var idempotencyKeeper = idempotencyKeeperFactory.getIdempotencyKeeper(topicName);
		idempotencyKeeper.ifPresent(keeper -> updateIdempotencyKeeperOffset(keeper, asyncIdempotecyMessage));
	}

	/**
	 * Both checks run before anything is committed, so a message that is rejected leaves the
	 * keeper's offset and handled keys unchanged.
	 */
	private void updateIdempotencyKeeperOffset(final IdempotencyKeeper idempotencyKeeper, IMessageInfo asyncIdempotecyMessage) {
		try {
			String topicName = asyncIdempotecyMessage.getTopic();
			int partition = asyncIdempotecyMessage.getPartition();
			long offset = asyncIdempotecyMessage.getOffset();
			String messageKey = asyncIdempotecyMessage.getMessageKey();

			checkPartitionAssigned(idempotencyKeeper, topicName, partition);
			checkMessageAlreadyHandled(idempotencyKeeper, messageKey);

			Map<TopicPartition, OffsetAndMetadata> offsetAndMetadataMap = new HashMap<>();
			TopicPartition topicPartition = new TopicPartition(topicName, partition);
			long committedTimestamp = Instant.now().toEpochMilli();
			// A Kafka commit names the next offset to read, so offset 41 is committed as 42. The
			// metadata carries the commit time in epoch milliseconds.
			OffsetAndMetadata offsetAndMetadata = new OffsetAndMetadata(offset + 1, Long.toString(committedTimestamp));
			offsetAndMetadataMap.put(topicPartition, offsetAndMetadata);
			idempotencyKeeper.updateOffset(offsetAndMetadataMap);
			// Recorded only once committed, so a message whose commit failed is not refused as a
			// duplicate when it is delivered again.
			idempotencyKeeper.addHandledMessage(messageKey, new PartitionOffsetPair(partition, offset));
			// Set only after both the commit and the handled-key record have succeeded.
			asyncIdempotecyMessage.setKeeperOffsetUpdated(true);
			LOGGER.debug("Idempotency keeper offset updated for topic {}, partition {}, offset {}, message key {}", topicName, partition, offset, messageKey);
		} catch (KafkaException e) {
			LOGGER.error("Exception occurred whiled updating keeper offset", e);
			idempotencyKeeper.incrementFailedMessagesCounter();
			throw new IdempotencyKeeperException("Exception occurred whiled updating keeper offset", e);
		}
	}

	/**
	 * Rejects messages from partitions that the keeper's consumer does not report as assigned,
	 * because it could not commit an offset for them.
	 */
	private void checkPartitionAssigned(final IdempotencyKeeper idempotencyKeeper, final String topicName, int partition) {
		if (!idempotencyKeeper.isPartitionAssigned(partition)) {
			LOGGER.error("Consumer not assigned to topic: {}  partition: {}", topicName, partition);
			idempotencyKeeper.incrementSkippedMessagesCounter();
			throw new IdempotencyKeeperException("Consumer not assigned to topic: " + topicName + " partition:" + partition);
		}
	}

	private void checkMessageAlreadyHandled(final IdempotencyKeeper idempotencyKeeper, String messageKey) {
		// A null key skips duplicate detection, so such messages are always committed.
		if(messageKey != null && idempotencyKeeper.handledMessage(messageKey)) {
			PartitionOffsetPair pair = idempotencyKeeper.getHandledMessage(messageKey);
			LOGGER.error("message already processed for messageKey: {} in partition {} at offset {}", messageKey, pair.getPartition(), pair.getOffset());
			idempotencyKeeper.incrementSkippedMessagesCounter();
			throw new DuplicateMessageException("message already processed for messageKey: " + messageKey);
		}
	}
}
