/*
 * Contract for running a N1QL statement asynchronously, with or without QueryOptions, yielding a
 * future of the QueryResult.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.couchbase.client.java.query.QueryOptions;
import com.couchbase.client.java.query.QueryResult;

import java.util.concurrent.CompletableFuture;

public interface ICouchbaseAsyncN1qlOperation {

    public CompletableFuture<QueryResult> getN1qlObservable(String statement) throws Exception;

    public CompletableFuture<QueryResult> getN1qlObservable(String statement, QueryOptions com) throws Exception;

}
