/*
 * Keeps per-topic idempotency keepers in step with the partitions Kafka assigns to and revokes
 * from a binding's consumer. On assignment, each partition whose topic has a keeper goes through
 * four steps while the binding consumer is paused on it: reading the keeper consumer's committed
 * offset, assigning the partition to that keeper consumer, moving the binding consumer forward
 * past offsets already handled, and reloading the keeper's cache with message keys from the ttl
 * window before that offset. The committed offset's metadata must hold an epoch time in
 * milliseconds as a decimal string. Revocation, both before and after commit, tells the keeper to
 * drop the partition.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msbase.async.idempotency.exception.IdempotencyKeeperException;
import com.mellano.msbase.async.idempotency.model.IdempotencyKeeper;
import com.mellano.msbase.async.idempotency.model.PartitionOffsetPair;
import com.mellano.msbase.idempotency.config.IdempotencyAsyncConfig;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.kafka.KafkaBindingRebalanceListener;

public class IdempotencyRebalanceListener implements KafkaBindingRebalanceListener {

    private static final Logger LOGGER = LoggerFactory.getLogger(IdempotencyRebalanceListener.class);

    @Inject
    private IdempotencyKeeperFactory idempotencyKeeperFactory;

    @Inject
    private IdempotencyAsyncConfig idempotencyAsyncConfig;

    @Inject
    private Optional<MultipleVersionsIdempotencyMgr> multipleVersionsIdempotencyMgr;

    /**
     * Partitions are handled in order, and the multi-version manager, when present, runs for each
     * one even if its topic has no keeper. A runtime failure is logged with the binding name and
     * rethrown, so the partitions after it are not processed.
     */
    @Override
    public void onPartitionsAssigned(String bindingName, Consumer<?, ?> consumer, Collection<TopicPartition> partitions, boolean initial) {
        try {
            for (TopicPartition topicPartition: partitions) {
                Optional<IdempotencyKeeper> idempotencyKeeper = idempotencyKeeperFactory.getIdempotencyKeeper(topicPartition.topic());
                idempotencyKeeper.ifPresent(keeper -> addPartition(keeper, consumer, topicPartition));

                multipleVersionsIdempotencyMgr.ifPresent(mgr -> mgr.checkAndReloadPreviousTopicToCache(bindingName, consumer, topicPartition));

            }
        } catch (RuntimeException e) {
            LOGGER.error(String.format("onPartitionsAssigned failed for %s", bindingName), e);
            throw e;
        }
    }

    @Override
    public void onPartitionsRevokedBeforeCommit(String bindingName, Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
        // Both revocation callbacks call this, so a keeper can get revokePartition twice for one
        // partition in a single rebalance.
        removePartitions(partitions);
    }

    @Override
    public void onPartitionsRevokedAfterCommit(String bindingName, Consumer<?, ?> consumer, Collection<TopicPartition> partitions) {
        removePartitions(partitions);
    }

    private void addPartition(IdempotencyKeeper idempotencyKeeper, Consumer<?, ?> consumer, TopicPartition topicPartition) {
        // Pausing stops the binding consumer from fetching this partition while keeper state is
        // loaded; the finally block resumes it even when loading fails.
        consumer.pause(Collections.singletonList(topicPartition));

        try {
            // Get the kafka consumer instance in the idempotency keeper
            org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> idempotencyKeeperKafkaConsumer = idempotencyKeeper.getConsumer();

            // Get the offset committed in the Kafka topic under the idempotency keeper consumer group
            Set<TopicPartition> topicPartitions = Collections.singleton(topicPartition);
            // This is the offset committed under the keeper consumer's own group, not the
            // binding's, and it is null when that group never committed. In that case alignment
            // and cache fill are skipped and only the partition is assigned.
            Map<TopicPartition, OffsetAndMetadata> offsetInfo = idempotencyKeeperKafkaConsumer.committed(topicPartitions);
            OffsetAndMetadata offset = offsetInfo.get(topicPartition);

            // Assign partition to the idempotency keeper
            idempotencyKeeperKafkaConsumer.assign(topicPartitions);

            if (offset != null) {
                alignOffset(consumer, topicPartition, offset, idempotencyKeeper);
                fillCache(topicPartition, idempotencyKeeperKafkaConsumer, offset, idempotencyKeeper);
            }
            idempotencyKeeper.assignPartition(topicPartition.partition());
        } catch (KafkaException exception) {
            LOGGER.error("Error occurred in on partition assigned rebalance listener", exception);
            // Only KafkaException is wrapped here; other runtime exceptions, such as a parse
            // failure in fillCache, propagate unchanged.
            throw new IdempotencyKeeperException("Error occurred in on partition assigned rebalance listener",  exception);
        } finally {
            consumer.resume(Collections.singletonList(topicPartition));
        }
    }

    private void removePartitions(Collection<TopicPartition> partitions) {
        for (TopicPartition topicPartition: partitions) {
            Optional<IdempotencyKeeper> idempotencyKeeper = idempotencyKeeperFactory.getIdempotencyKeeper(topicPartition.topic());
            idempotencyKeeper.ifPresent(keeper -> keeper.revokePartition(topicPartition.partition()));
        }
    }

    private void fillCache(TopicPartition topicPartition, Consumer<byte[], byte[]> idempotencyKeeperKafkaConsumer, OffsetAndMetadata offset, IdempotencyKeeper idempotencyKeeper) {
        // Long.parseLong throws NumberFormatException if the metadata is null or not a decimal
        // number.
        Long lastCommittedTime = Long.parseLong(offset.metadata());
        int ttl = idempotencyAsyncConfig.getTtl();
        // ttl is in seconds, as for the cache. For example, a commit at 1_000_000 with ttl 60
        // searches from 940_000.
        Long timeStamp = Instant.ofEpochMilli(lastCommittedTime).minusSeconds(ttl).toEpochMilli();
        Map<TopicPartition, Long> timestampsToSearch = Collections.singletonMap(topicPartition, timeStamp);
        // offsetsForTimes gives the earliest offset whose timestamp is at or after the search
        // time. The entry is null when no such message exists, and then nothing is loaded.
        Map<TopicPartition, OffsetAndTimestamp> previousOffsets = idempotencyKeeperKafkaConsumer.offsetsForTimes(timestampsToSearch);

        OffsetAndTimestamp previousOffset = previousOffsets.get(topicPartition);
        if (previousOffset == null) {
            return;
        }

        long startOffset = previousOffset.offset();
        long currentOffset = offset.offset();

        // The committed offset is the next one to read, so with start 100 and current 250 there
        // are 150 messages in the window.
        long delta = currentOffset - startOffset;
        if (delta <= 0)
            return;

        idempotencyKeeper.incrementFoundMessagesCounter(delta);

        long size = idempotencyAsyncConfig.getCacheSize();
        // This keeps only the newest messages. With delta 150 and size 100, the start moves to
        // 150, so offsets 150 to 249 are loaded.
        if (delta> size) {
            LOGGER.warn("The number of messages in the ttl interval is {} and is higher than the cache size {}. "
                    + "Loading into the cache only the last {} messages.", delta, size, size);
            startOffset += (delta - size);
        }

        /*
         * Seek to the location in the topic to start reading from
         * and read the ttl range messages into the cache
         */
        idempotencyKeeperKafkaConsumer.seek(topicPartition, startOffset);

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Idempotency Keeper caching kafka consumer records for topic {} and partition {}", topicPartition.topic(), topicPartition.partition());
            }
            fillCache(topicPartition, idempotencyKeeperKafkaConsumer, idempotencyKeeper, currentOffset);
        } catch (Exception e) {
            LOGGER.warn("Failed to cache kafka consumer records for topic {} and partition {}", topicPartition.topic(), topicPartition.partition());
        } finally {
            idempotencyKeeperKafkaConsumer.seek(topicPartition, currentOffset);
        }
    }

    private void fillCache(TopicPartition topicPartition, Consumer<byte[], byte[]> idempotencyKeeperKafkaConsumer,
                           IdempotencyKeeper idempotencyKeeper, long currentOffset) {
        // Each poll waits up to one minute. The loop ends when a poll returns nothing for this
        // partition or when the last committed message is reached.
        while (true) {
            ConsumerRecords<byte[], byte[]> records = idempotencyKeeperKafkaConsumer.poll(Duration.ofMinutes(1));
            List<ConsumerRecord<byte[], byte[]>> partitionRecords = records.records(topicPartition);
            if (partitionRecords.isEmpty())
                return;
            /*
             * - Then we will continue reading until kafka lag of the messages read
             * (i.e. until some message will return the currentOffset)
             * Fill the cache when pulling those messages.
             */
            for (ConsumerRecord<byte[], byte[]> record: partitionRecords) {
                addRecordToCache(record, topicPartition, idempotencyKeeper);

                // currentOffset - 1 is the last message already handled; with a committed offset
                // of 250, reading stops after offset 249.
                if (record.offset() >= (currentOffset - 1)) {
                    return;
                }
            }
        }
    }

    private void addRecordToCache(ConsumerRecord<byte[], byte[]> record, TopicPartition topicPartition, IdempotencyKeeper idempotencyKeeper) {
        // Records for which no key can be extracted are skipped and not cached.
        Optional<String> messageKey = idempotencyKeeperFactory.extractMessageKey(record);
        messageKey.ifPresent(key -> idempotencyKeeper.addHandledMessage(key, new PartitionOffsetPair(topicPartition.partition(), record.offset())));
    }

    private void alignOffset(Consumer<?, ?> consumer, TopicPartition topicPartition, OffsetAndMetadata offset, IdempotencyKeeper idempotencyKeeper) {
        // This is the binding consumer's own next fetch offset, which can differ from the keeper
        // group's committed offset.
        long realConsumerPosition = consumer.position(topicPartition);
        long idempotencyKeeperOffset = offset.offset();

        // The consumer is only moved forward, never back. With position 500 and keeper offset 520,
        // it seeks to 520 and counts 20 skipped messages.
        if (realConsumerPosition < idempotencyKeeperOffset) {
            if (LOGGER.isWarnEnabled()) {
                LOGGER.warn("Idempotency keeper offset {} is beyond the consumser offset {} for the topic {} and partition {}. "
                                + "Advancing the consumer offset to skip the messages already marksed as hadnled",
                        idempotencyKeeperOffset, realConsumerPosition, topicPartition.topic(), topicPartition.partition());
            }
            consumer.seek(topicPartition, idempotencyKeeperOffset);
            idempotencyKeeper.incrementSkippedMessagesCounter(idempotencyKeeperOffset - realConsumerPosition);
        }
    }
}
