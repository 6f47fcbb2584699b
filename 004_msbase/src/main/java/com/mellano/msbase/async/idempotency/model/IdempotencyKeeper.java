/*
 * Holds per-topic idempotency state for a Kafka consumer group. It keeps a bounded, time-expiring
 * cache mapping message keys to the partition/offset pair where they were handled, the set of
 * partitions currently assigned, and four Micrometer counters. Each calling thread lazily gets its
 * own Kafka consumer from the supplier, and all such consumers are tracked so that close can shut
 * them down together. updateOffset commits through the calling thread's consumer. close must be
 * the last call, because it clears the thread-local and later getConsumer calls would fail.
 */
package com.mellano.msbase.async.idempotency.model;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdempotencyKeeper {
    private static final Logger LOGGER = LoggerFactory.getLogger(IdempotencyKeeper.class);

    private String topicName;
    /**
     * Backed by a ConcurrentHashMap key set, so assign, revoke and lookup calls from different
     * threads can interleave without external locking.
     */
    private Set<Integer> assignedPartitions;
    /**
     * An entry leaves the cache once it is more than cacheSize entries back or ttl seconds after
     * its last write; after that the key is no longer reported as handled.
     */
    private Cache<String, PartitionOffsetPair> handledMessagesCache;

    private Counter foundMessagesCounter;
    private Counter loadedMessagesCounter;
    private Counter skippedMessagesCounter;
    private Counter failedMessagesCounter;

    /**
     * Every consumer ever handed out by consumerTls, whatever thread it belongs to, so close can
     * reach all of them.
     */
    private Set<Consumer<byte[], byte[]>> consumers;
    private ThreadLocal<Consumer<byte[], byte[]>> consumerTls;

    public IdempotencyKeeper(String topicName,
                             String groupName,
                             long cacheSize,
                             int ttl,
                             Supplier<Consumer<byte[], byte[]>> consumerSupplier) {
        this.topicName = topicName;
        this.assignedPartitions = Collections.newSetFromMap(new ConcurrentHashMap<>());

        // For example, cacheSize 10000 and ttl 3600 keep at most 10000 keys, each for one hour
        // after it was written.
        this.handledMessagesCache =
                CacheBuilder.newBuilder()
                        .maximumSize(cacheSize)
                        .expireAfterWrite(ttl, TimeUnit.SECONDS)
                        .build();

        consumers = Collections.newSetFromMap(new ConcurrentHashMap<>());
        // The initializer runs once per thread, on that thread's first getConsumer call, and
        // registers the new consumer before returning it.
        consumerTls = ThreadLocal.withInitial(() -> {
            Consumer<byte[], byte[]> consumer = consumerSupplier.get();
            consumers.add(consumer);
            return consumer;
        });

        // Counters are looked up by name in the global registry, so keepers with the same group
        // and topic share counters; e.g. group "g" and topic "t" give
        // "mellano.async.idempotency.g.t.found".
        String counterPrefix = "mellano.async.idempotency." + groupName + "." + topicName;

        foundMessagesCounter = Metrics.counter(counterPrefix + ".found");
        loadedMessagesCounter = Metrics.counter(counterPrefix + ".loaded");
        skippedMessagesCounter = Metrics.counter(counterPrefix + ".skipped");
        failedMessagesCounter = Metrics.counter(counterPrefix + ".failed");
    }

    public Consumer<byte[], byte[]> getConsumer() {
        return consumerTls.get();
    }

    public String getTopicName() {
        return topicName;
    }

    public void assignPartition(int partition) {
        assignedPartitions.add(partition);
    }

    public void revokePartition(int partition) {
        assignedPartitions.remove(partition);
    }

    public boolean isPartitionAssigned(int partition) {
        return assignedPartitions.contains(partition);
    }

    /**
     * A repeated key replaces the earlier pair, and the loaded counter is incremented on every
     * call, including repeats.
     */
    public void addHandledMessage(String messageKey, PartitionOffsetPair pair) {
        handledMessagesCache.put(messageKey, pair);
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Added key {} to cache", messageKey);
        incrementLoadedMessagesCounter();
    }

    /**
     * Reads through the map view, so it returns null for an absent or expired key and never loads
     * a value.
     */
    public PartitionOffsetPair getHandledMessage(String messageKey) {
        return handledMessagesCache.asMap().get(messageKey);
    }

    public boolean handledMessage(String messageKey) {
        return handledMessagesCache.asMap().containsKey(messageKey);
    }

    /**
     * Guava reports an approximate size that may still count entries awaiting cleanup.
     */
    public long cacheSize() {
        return handledMessagesCache.size();
    }

    public void incrementFoundMessagesCounter(long delta) {
        foundMessagesCounter.increment(delta);
    }

    public void incrementLoadedMessagesCounter() {
        loadedMessagesCounter.increment();
    }

    public void incrementSkippedMessagesCounter() {
        skippedMessagesCounter.increment();
    }

    public void incrementSkippedMessagesCounter(long delta) {
        skippedMessagesCounter.increment(delta);
    }

    public void incrementFailedMessagesCounter() {
        failedMessagesCounter.increment();
    }

    /**
     * The counter holds a double, and the cast truncates it to a whole count.
     */
    public long skippedMessages() {
        return (long) skippedMessagesCounter.count();
    }

    public long failedMessages() {
        return (long) failedMessagesCounter.count();
    }

    /**
     * Blocks until the commit completes or throws, using the calling thread's consumer and
     * creating one if this thread has none yet.
     */
    public void updateOffset(Map<TopicPartition, OffsetAndMetadata> offsets) {
        getConsumer().commitSync(offsets);
    }

    public void close() {
        for(Consumer<byte[], byte[]> consumer : consumers) {
            consumer.close();
        }
        consumers.clear();

        // remove only clears the calling thread's slot; consumers of other threads were already
        // closed by the loop above.
        consumerTls.remove();
        consumerTls = null;
    }
}
