/*
 * Keeps a per-channel cache of message keys read from a corresponding topic, so callers can ask
 * through cacheContainsKey whether a key was already seen there. At startup init validates the
 * configuration and registers one binding per enabled channel. It also turns off autostart for any
 * corresponding channel that a configured channel replaces. Given a consumer and partition,
 * checkAndReloadPreviousTopicToCache pauses that partition and compares the committed-offset
 * timestamps of both topics. When the new topic is not ahead by more than the safety interval, it
 * loads keys from the corresponding topic's last safety interval into the binding's cache. It may
 * then move the new topic's consumer forward to the offset matching that time.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msbase.async.idempotency.exception.MultiVersionIdempotencyException;
import com.mellano.msbase.idempotency.config.MultipleVersionsIdempotencyConfig;
import com.mellano.msbase.idempotency.config.MultipleVersionsIdempotencyConfig.AsyncConsumer;
import com.mellano.msbase.idempotency.config.MultipleVersionsIdempotencyConfig.IdempotencyConfig;
import com.mellano.msbase.idempotency.interfaces.IMultipleVersionsBinding;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.stream.binder.ConsumerProperties;
import org.springframework.cloud.stream.config.BindingProperties;
import org.springframework.cloud.stream.config.BindingServiceProperties;
import org.springframework.util.StringUtils;

public class MultipleVersionsIdempotencyMgr {

	private static final Logger LOGGER =  LoggerFactory.getLogger(MultipleVersionsIdempotencyMgr.class);

	@Inject
	private IdempotencyKeeperFactory idempotencyKeeperFactory;
	@Inject
	private MultipleVersionsIdempotencyConfig multipleVersionsIdempotencyConfig;
	@Inject
	private BindingServiceProperties bindingServiceProperties;
	/**
	 * Keyed by channel name and filled only while init validates the bindings; later calls only
	 * read it.
	 */
	private final Map<String, IMultipleVersionsBinding> bindingMap = new HashMap<>();

	/**
	 * Runs after injection; any invalid setting makes it throw MultiVersionIdempotencyException,
	 * so the bean never starts half-configured.
	 */
	@PostConstruct
	public void init() {
		LOGGER.debug("MultipleVersionsIdempotencyMgr init");
		this.validateConfig();
	}

	/**
	 * Requires an asyncConsumer section with ttl, maxCacheSize, safetyInterval and at least one
	 * binding, then checks each binding in turn.
	 */
	private void validateConfig() {
		MultipleVersionsIdempotencyConfig config = this.multipleVersionsIdempotencyConfig;
		if (config != null && config.getAsyncConsumer() != null) {
			AsyncConsumer asyncConsumer = config.getAsyncConsumer();
			if (asyncConsumer.getTtl() == null) {
				throw new MultiVersionIdempotencyException("MultipleVersionsIdempotencyConfig error: TTL was not defined");
			}
			if (asyncConsumer.getMaxCacheSize() == null) {
				throw new MultiVersionIdempotencyException("MultipleVersionsIdempotencyConfig error: maxCacheSize was not defined");
			}
			if (asyncConsumer.getSafetyInterval() == null) {
				throw new MultiVersionIdempotencyException("MultipleVersionsIdempotencyConfig error: safetyInterval was not defined");
			}
			if (asyncConsumer.getBindings() == null || asyncConsumer.getBindings().isEmpty()) {
				throw new MultiVersionIdempotencyException("MultipleVersionsIdempotencyConfig error: binding parameters must not be empty");
			}
			asyncConsumer.getBindings().forEach((name, bindingConfig) -> this.validateConfig(name, bindingConfig));
		} else {
			throw new MultiVersionIdempotencyException("MultipleVersionsIdempotencyConfig was not initialized since mandatory parameters are null!");
		}
	}

	/**
	 * Disabled bindings are skipped and get no cache entry. An enabled one needs a channelName and
	 * either a correspondingChannelName, or both a correspondingTopic and a
	 * correspondingConsumerGroup.
	 */
	private void validateConfig(String name, IdempotencyConfig config) {
		if (!config.isEnabled()) {
			LOGGER.debug("Skipping validation of {} beause it is not enabled", name);
			return;
		}
		String channelName = config.getChannelName();
		if (!StringUtils.hasLength(channelName)) {
			throw new MultiVersionIdempotencyException(new StringBuilder().append("MultipleVersionsIdempotencyConfig error: channelName was not defined for ").append(name).toString());
		}
		String correspondingChannelName = config.getCorrespondingChannelName();
		String correspondingTopic = config.getCorrespondingTopic();
		String correspondingGroup = config.getCorrespondingConsumerGroup();
		// Example: with no correspondingChannelName, a correspondingTopic set and no group, the
		// second error is thrown; with neither name nor topic, the first one is.
		if (!StringUtils.hasLength(correspondingChannelName)) {
			if (!StringUtils.hasLength(correspondingTopic)) {
				throw new MultiVersionIdempotencyException(new StringBuilder().append("MultipleVersionsIdempotencyConfig error: both correspondingChannelName and correspondingTopic were not defined for ").append(name).toString());
			} else if (!StringUtils.hasLength(correspondingGroup)) {
				throw new MultiVersionIdempotencyException(new StringBuilder().append("MultipleVersionsIdempotencyConfig error: both correspondingChannelName and correspondingGroup were not defined for ").append(name).toString());
			}
		} else if (this.bindingServiceProperties.getBindings().containsKey(correspondingChannelName)) {
			LOGGER.info("Setting autoStartup to false for {} because it is replaced by {}", correspondingChannelName, channelName);
			ConsumerProperties consumerProperties =
					this.bindingServiceProperties.getConsumerProperties(correspondingChannelName);
			consumerProperties.setAutoStartup(false);
		}
		// When two bindings share a channelName, the first one registered is kept.
		this.bindingMap.computeIfAbsent(channelName, c->new MultipleVersionsBinding(name, this.multipleVersionsIdempotencyConfig));
	}

	/**
	 * Uses the first configuration whose matches() accepts this binding and topic, in the
	 * iteration order of the bindings map; with no match it only logs.
	 */
	public void checkAndReloadPreviousTopicToCache(String bindingName, Consumer<?, ?> consumer,  TopicPartition topicPartition) {
		String topicName = topicPartition.topic();
		Optional<IdempotencyConfig> config = this.multipleVersionsIdempotencyConfig.getAsyncConsumer().getBindings().values().stream()
				.filter(idempotencyConfig -> idempotencyConfig.matches(bindingName, topicName)).findFirst();
		config.ifPresentOrElse(
				value -> {
					LOGGER.info("found config according to {} !", bindingName);
					this.checkIdempotencyState(value, consumer, bindingName, topicPartition);
				},
				() -> LOGGER.debug("Idempotency Config doesn't match {}", bindingName)
		);
	}

	public boolean cacheContainsKey(String channel, String messageKey) {
		// Unknown channels fall back to IMultipleVersionsBinding.EMPTY instead of a null lookup.
		return this.bindingMap.getOrDefault(channel, IMultipleVersionsBinding.EMPTY).cacheContainsKey(messageKey);
	}

	/**
	 * Unset topic and group names are taken from the channel's binding properties, and getBinding
	 * throws when the channel has none. The current partition stays paused for the whole check and
	 * is resumed in finally, even on an early return or an exception. Closing the context closes
	 * every helper consumer opened here.
	 */
	private void checkIdempotencyState(IdempotencyConfig idempotencyConfig, Consumer<?, ?> currentConsumer, String currentChannel, TopicPartition currentTopicPartition) {

		if (!idempotencyConfig.isEnabled()) {
			LOGGER.info("Multiple versions idempotency config is not enabled for {}", currentChannel);
			return;
		}
		String currentTopicName = idempotencyConfig.getTopic();
		if (!StringUtils.hasLength(currentTopicName)) {
			currentTopicName = this.getTopicName(currentChannel);
		}
		String correspondingChannel = idempotencyConfig.getCorrespondingChannelName();
		String correspondingTopicName = idempotencyConfig.getCorrespondingTopic();
		String correspondingGroup = idempotencyConfig.getCorrespondingConsumerGroup();
		if (!StringUtils.hasLength(correspondingTopicName)) {
			correspondingTopicName = this.getTopicName(correspondingChannel);
		}
		if (!StringUtils.hasLength(correspondingGroup)) {
			correspondingGroup = this.getGroupName(correspondingChannel);
		}
		Set<TopicPartition> currentTopicPartitions = Collections.singleton(currentTopicPartition);
		currentConsumer.pause(currentTopicPartitions);
		try (MutilVersionContext context = new MutilVersionContext(this.idempotencyKeeperFactory, currentTopicPartition.partition())){
			// Reads what the corresponding group committed on the same partition number; null
			// means that group never committed there, so there is nothing to reload.
			OffsetAndMetadata correspondingOffset = readCommittedOffset(context.openKafkaConsumer(correspondingTopicName, correspondingGroup), correspondingTopicName, currentTopicPartition.partition());
			if (correspondingOffset == null) {
				return;
			}
			// Partition N of the current topic is paired with partition N of the corresponding
			// topic.
			TopicPartition correspondingTopicPartition = new TopicPartition(correspondingTopicName, currentTopicPartition.partition());
			// This consumer reads under the group name with an _MVI suffix and a direct partition
			// assignment, apart from the consumer that read the committed offset.
			Consumer<?, ?> correspondingPollingConsumer = context.openPollingKafkaConsumer(correspondingTopicName, correspondingGroup);
			long lastCorrespondingCommittedTime = this.getOffsetTime(correspondingOffset, correspondingPollingConsumer, correspondingTopicPartition);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("lastCorrespondingCommittedTime {} was read from {}", this.toOffsetDateTime(lastCorrespondingCommittedTime), correspondingTopicPartition);
			}
			// The new topic's committed offset is read through the live consumer itself; null
			// leaves the timestamp below at 0.
			OffsetAndMetadata currentNewTopicOffset = readCommittedOffset(currentConsumer, currentTopicName, currentTopicPartition.partition());

			// With 0, the comparison below never returns early for non-negative times, so the
			// cache is always reloaded when nothing was committed on the new topic.
			long currentNewTopicOffsetTimestamp = 0;
			if (currentNewTopicOffset != null) {
				String currentGroup = this.getGroupName(currentChannel);
				Consumer<?, ?> currentPollingConsumer = context.openPollingKafkaConsumer(currentTopicName, currentGroup);
				currentNewTopicOffsetTimestamp = this.getOffsetTime(currentNewTopicOffset, currentPollingConsumer, currentTopicPartition);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("currentNewTopicOffsetTimestamp {} was read from {}", this.toOffsetDateTime(currentNewTopicOffsetTimestamp), currentTopicPartition);
				}
			}
			int safetyInterval = this.multipleVersionsIdempotencyConfig.getAsyncConsumer().getSafetyInterval();
			// Example: corresponding time 10000 ms and safety 5000. A new-topic time of 20000
			// gives 15000 < 20000, so the new topic is already ahead and nothing is reloaded. A
			// time of 14000 goes on to reload.
			if (lastCorrespondingCommittedTime + safetyInterval < currentNewTopicOffsetTimestamp) {
				LOGGER.info("NOT in a state of idempotency between the corresponding topic = {} and the new topic = {}!", correspondingTopicPartition, currentTopicPartition);
				return;
			}
			IMultipleVersionsBinding binding = bindingMap.get(currentChannel);
			// Gets the same consumer instance as above, because the context caches it by topic and
			// group.
			this.fillMultipleVersionsCache(context.openPollingKafkaConsumer(correspondingTopicName, correspondingGroup), safetyInterval, correspondingOffset, lastCorrespondingCommittedTime, correspondingTopicPartition, binding);
			// The target time matches the start of the window that was loaded into the cache.
			this.seekTo(currentConsumer, currentTopicPartition, currentNewTopicOffset, lastCorrespondingCommittedTime - safetyInterval);
		} finally {
			currentConsumer.resume(currentTopicPartitions);
		}
	}

	/**
	 * Returns null when committed() has no entry for the partition.
	 */
	private OffsetAndMetadata readCommittedOffset(Consumer<?, ?> consumer, String topicName, int topicPartition) {
		TopicPartition tp = new TopicPartition(topicName, topicPartition);
		Set<TopicPartition> topicPartitions = Collections.singleton(tp);
		Map<TopicPartition, OffsetAndMetadata> offsetInfo = consumer.committed(topicPartitions);
		return offsetInfo.get(tp);
	}

	// Reads the timestamp of the last record before the given committed offset, restoring the consumer position afterwards
	private long getOffsetTime(OffsetAndMetadata offset, Consumer<?, ?> kafkaConsumer, TopicPartition topicPartition) {
		// No record precedes a committed offset of zero, so it is handled like an empty poll.
		if (offset.offset() <= 0) {
			return System.currentTimeMillis();
		}
		// The polling consumer is reused later, so its position is restored in finally after this
		// one-record read.
		long saveCurrentPosition = kafkaConsumer.position(topicPartition);
		// A committed offset points at the next record to read, so committed 100 reads record 99.
		kafkaConsumer.seek(topicPartition, offset.offset() - 1);
		try {
			ConsumerRecords<?, ?> records = kafkaConsumer.poll(Duration.ofMinutes(1));
			List<? extends ConsumerRecord<?, ?>> partitionRecords = records.records(topicPartition);
			if (partitionRecords.isEmpty()) {
				// If nothing arrives within a minute, the current time is used, as if the offset
				// had just been committed.
				return System.currentTimeMillis();
			}
			ConsumerRecord<?, ?> record = partitionRecords.get(0);
			return record.timestamp();
		} finally {
			kafkaConsumer.seek(topicPartition, saveCurrentPosition);
		}
	}

	/**
	 * Loads keys of the records in [first offset at or after lastCorrespondingCommittedTime -
	 * safetyInterval, committed offset) into the binding's cache, keeping at most maxCacheSize of
	 * the newest.
	 */
	private void fillMultipleVersionsCache(Consumer<byte[], byte[]> correspondingKafkaConsumer, int safetyInterval, OffsetAndMetadata lastCorrespondingCommittedOffset, long lastCorrespondingCommittedTime, TopicPartition topicPartition, IMultipleVersionsBinding binding) {
		Long timeStamp = Instant.ofEpochMilli(lastCorrespondingCommittedTime).minusMillis(safetyInterval).toEpochMilli();
		Map<TopicPartition, Long> timestampsToSearch = Collections.singletonMap(topicPartition, timeStamp);
		Map<TopicPartition, OffsetAndTimestamp> previousOffsetsMap = correspondingKafkaConsumer.offsetsForTimes(timestampsToSearch);
		OffsetAndTimestamp previousOffset = previousOffsetsMap.get(topicPartition);
		// offsetsForTimes gives null when no record has a timestamp at or after the search time,
		// so nothing is loaded.
		if (previousOffset == null) {
			return;
		}
		long startOffset = previousOffset.offset();
		long lastCommittedOffset = lastCorrespondingCommittedOffset.offset();
		LOGGER.info("About to read kafka records from {} to {}", startOffset, lastCommittedOffset);
		// Example: start 40 and committed 100 give delta 60, meaning records 40 to 99.
		long delta = lastCommittedOffset - startOffset;
		if (delta <= 0) {
			return;
		}
		// The counter gets the full delta, before any capping to the cache size.
		binding.incrementFoundMessagesCounter(delta);
		long size = this.multipleVersionsIdempotencyConfig.getAsyncConsumer().getMaxCacheSize().intValue();
		if (delta > size) {
			LOGGER.warn("The number of messages in the safety interval is {} and is higher than the cache size {}. Loading into the cache only the last {} messages.", delta, size, size);
			// Example: delta 60 and size 50 move the start from 40 to 50, so records 50 to 99 are
			// read.
			startOffset += (delta - size);
		}
		correspondingKafkaConsumer.seek(topicPartition, startOffset);
		Boolean continueReadingRecords = true;
		// Stops on a poll that returns nothing for this partition within a minute, or once the
		// record just before the committed offset is reached.
		do {
			ConsumerRecords<byte[], byte[]> records = correspondingKafkaConsumer.poll(Duration.ofMinutes(1));
			List<ConsumerRecord<byte[], byte[]>> partitionRecords = records.records(topicPartition);
			if (partitionRecords.isEmpty()) {
				continueReadingRecords = false;
				break;
			}
			for (ConsumerRecord<byte[], byte[]> record : partitionRecords) {
				long offset = record.offset();
				// Records at or past the committed offset that the poll returns are not cached.
				if (offset < lastCommittedOffset) {
					this.addRecordToCache(record, binding);
				}
				// offset + 1 >= lastCommittedOffset marks the last record before the committed
				// offset, for example offset 99 when 100 is committed.
				if (offset + 1 >= lastCommittedOffset) {
					continueReadingRecords = false;
					break;
				}
			}
		} while (continueReadingRecords);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info("Added {} message IDs to the multiple versions idempotency cache", binding.cacheSize());
		}
	}

	private void addRecordToCache(ConsumerRecord<byte[], byte[]> record, IMultipleVersionsBinding binding) {
		// Records for which the factory extracts no key are skipped.
		Optional<String> messageKey = this.idempotencyKeeperFactory.extractMessageKey(record);
		messageKey.ifPresent(key -> this.addKeyToCache(key, binding));
	}

	private void addKeyToCache(String key, IMultipleVersionsBinding binding) {
		binding.addKeyToCache(key);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Added key {} to cache", key);
		}
	}

	/**
	 * offsetsForTimes returns the earliest offset whose timestamp is at or after the given time.
	 * The consumer is moved there only when nothing was committed or the target lies beyond the
	 * commit. Example: committed 30 and target 45 seek to 45; committed 60 stays put.
	 */
	private void seekTo(Consumer<?, ?> consumer, TopicPartition topicPartition, OffsetAndMetadata currentOffset, long timestamp) {
		Map<TopicPartition, Long> timestampsToSearch = Collections.singletonMap(topicPartition, timestamp);
		Map<TopicPartition, OffsetAndTimestamp> previousOffsetsMap = consumer.offsetsForTimes(timestampsToSearch);
		OffsetAndTimestamp targetOffset = previousOffsetsMap.get(topicPartition);
		if (targetOffset != null) {
			if (currentOffset == null || targetOffset.offset() > currentOffset.offset()) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("Seeking the consumer for {} to offset {} published at {}", topicPartition, targetOffset.offset(), this.toOffsetDateTime(timestamp));
				}
				consumer.seek(topicPartition, targetOffset.offset());
			} else if (LOGGER.isInfoEnabled()) {
				LOGGER.info("Not seeking the consumer for {} beacuse the current offset {} is >= the target offset {} ", topicPartition, currentOffset.offset(), targetOffset.offset());
			}
		} else if (LOGGER.isWarnEnabled()){
			LOGGER.warn("Not seeking the consumer for {} beacuse no offset was found at {}", topicPartition, toOffsetDateTime(timestamp));
		}
	}

	private String getTopicName(String channel) {
		BindingProperties bindingProperties = this.getBinding(channel);
		return bindingProperties.getDestination();
	}

	private String getGroupName(String channel) {
		BindingProperties bindingProperties = this.getBinding(channel);
		return bindingProperties.getGroup();
	}

	/**
	 * Throws instead of returning null, so topic and group lookups for an unbound channel fail
	 * loudly.
	 */
	private BindingProperties getBinding(String channel) {
		BindingProperties bindingProperties = this.bindingServiceProperties.getBindings().get(channel);
		if (bindingProperties == null) {
			throw new MultiVersionIdempotencyException(new StringBuilder().append("binding not found for ").append(channel).toString());
		}
		return bindingProperties;
	}

	private OffsetDateTime toOffsetDateTime(long timestamp) {
		// Uses the JVM's default zone; the result is only used in log messages.
		return OffsetDateTime.ofInstant(Instant.ofEpochMilli(timestamp), ZoneId.systemDefault());
	}
}
