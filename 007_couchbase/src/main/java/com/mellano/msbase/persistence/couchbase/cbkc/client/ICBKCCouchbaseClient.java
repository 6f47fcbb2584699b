/*
 * Describes the client that loads, marks and deletes source documents and releases the shared
 * cluster; close narrows Closeable's signature, so callers need not handle IOException.
 */
package com.mellano.msbase.persistence.couchbase.cbkc.client;

import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.Closeable;

public interface ICBKCCouchbaseClient extends Closeable {
    Cluster getCluster();

    Collection getCouchbaseCollection();

    JsonNode loadDocument(String key);

    void deleteDocument(String key);

    long getDeleteDelay();

    int getDeleteThreadPoolSize();

    void logLifeCycleEvent(String messsage, Object... args);

    @Override
    void close();
}
