/*
 * Declares a string-key cache with a size query, counters for found, loaded and skipped messages,
 * and a shared EMPTY constant.
 */
package com.mellano.msbase.idempotency.interfaces;

public interface IMultipleVersionsBinding {

    // Placeholder binding: reports an empty cache and rejects any update.
    IMultipleVersionsBinding EMPTY = new IMultipleVersionsBinding() {
        @Override
        public void addKeyToCache(String key) {
            // Code holding EMPTY may call only the two cache queries; addKeyToCache and all three
            // counters throw UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean cacheContainsKey(String key) {
            return false;
        }

        @Override
        public long cacheSize() {
            return 0;
        }

        @Override
        public void incrementFoundMessagesCounter(long value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void incrementLoadedMessagesCounter() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void incrementSkippedMessagesCounter() {
            throw new UnsupportedOperationException();
        }
    };

    void addKeyToCache(String key);

    boolean cacheContainsKey(String key);

    long cacheSize();

    /**
     * Unlike the loaded and skipped counters, the found counter advances by a caller-supplied
     * amount rather than by one.
     */
    void incrementFoundMessagesCounter(long value);

    void incrementLoadedMessagesCounter();

    void incrementSkippedMessagesCounter();
}
