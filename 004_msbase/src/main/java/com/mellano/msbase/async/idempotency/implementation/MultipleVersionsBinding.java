/*
 * Holds one binding's state for multi-version idempotency: a Guava cache of message keys, bounded
 * in size and expiring ttl seconds after each write, plus Micrometer counters for found, loaded
 * and skipped messages. Each key is stored as its own value, so only its presence is meaningful.
 */
package com.mellano.msbase.async.idempotency.implementation;

import com.mellano.msbase.idempotency.config.MultipleVersionsIdempotencyConfig;
import com.mellano.msbase.idempotency.interfaces.IMultipleVersionsBinding;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;

import java.util.concurrent.TimeUnit;

public class MultipleVersionsBinding implements IMultipleVersionsBinding {

    private final Cache<String, String> multipleVersionsCache;
    private final Counter foundMessagesCounter;
    private final Counter loadedMessagesCounter;
    private final Counter skippedMessagesCounter;

    public MultipleVersionsBinding(String name, MultipleVersionsIdempotencyConfig multipleVersionsIdempotencyConfig) {

        this.multipleVersionsCache = CacheBuilder.newBuilder()
                .maximumSize(multipleVersionsIdempotencyConfig.getAsyncConsumer().getMaxCacheSize())
                .expireAfterWrite(multipleVersionsIdempotencyConfig.getAsyncConsumer().getTtl(), TimeUnit.SECONDS)
                .build();

        // A binding named orders gets counters such as
        // mellano.async.multiversions.idempotency.orders.found. Metrics.counter uses the global
        // registry, so bindings with the same name share counters.
        String counterPrefix = "mellano.async.multiversions.idempotency." + name;
        this.foundMessagesCounter = Metrics.counter(counterPrefix + ".found");
        this.loadedMessagesCounter = Metrics.counter(counterPrefix + ".loaded");
        this.skippedMessagesCounter = Metrics.counter(counterPrefix + ".skipped");

    }

    @Override
    public void addKeyToCache(String key) {
        // Every put counts as loaded, including putting a key that is already cached; putting it
        // again also restarts its expiry.
        multipleVersionsCache.put(key, key);
        incrementLoadedMessagesCounter();
    }

    @Override
    public boolean cacheContainsKey(String key) {
        // Entries that have expired or been evicted report false.
        return multipleVersionsCache.asMap().containsKey(key);
    }

    @Override
    public long cacheSize() {
        // Guava gives an approximate count, which may still include expired entries that have not
        // been cleaned up yet.
        return multipleVersionsCache.size();
    }

    @Override
    public void incrementFoundMessagesCounter(long delta) {
        foundMessagesCounter.increment(delta);
    }

    @Override
    public void incrementLoadedMessagesCounter() {
        this.loadedMessagesCounter.increment();
    }

    @Override
    public void incrementSkippedMessagesCounter() {
        skippedMessagesCounter.increment();
    }


}
