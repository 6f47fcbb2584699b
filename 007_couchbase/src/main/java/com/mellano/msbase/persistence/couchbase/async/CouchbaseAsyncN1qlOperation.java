/*
 * Runs N1QL statements against the cluster asynchronously, applying the configured timeout in
 * milliseconds and the retry strategy to every query. It also offers a blocking query that returns
 * the rows as JSON objects. Any query error is wrapped and rethrown as one aggregate exception.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.couchbase.client.core.error.CouchbaseException;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.query.QueryOptions;
import com.couchbase.client.java.query.QueryResult;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class CouchbaseAsyncN1qlOperation extends CouchbaseAsyncOperationBase implements ICouchbaseAsyncN1qlOperation {

    public CouchbaseAsyncN1qlOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        super(couchbaseAsyncOperationFields);
    }

    /**
     * Starts from default query options, which the overload then extends with the timeout and
     * retry strategy.
     */
    public CompletableFuture<QueryResult> getN1qlObservable(String statement)
    {
        return getN1qlObservable(statement,QueryOptions.queryOptions());
    }


    public CompletableFuture<QueryResult> getN1qlObservable(String statement, QueryOptions queryOptions) {

        // The timeout and retry strategy are set on the passed options object itself, so
        // caller-supplied values for these two settings are replaced.
        return client.getCluster().async().query(statement,queryOptions.timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS)).retryStrategy(getRetryStrategy()));
    }


    public  List<JsonObject> query(String query, QueryOptions queryOptions) {

        List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<>());
        queryOptions = queryOptions == null ? QueryOptions.queryOptions() : queryOptions;
        List<JsonObject> results = null;

        try {

            // get blocks until the query completes. A failed query is recorded by the
            // exceptionally step, with the exception text prefixed by "N1QL Error/Warning:", and
            // the future completes with null. Exceptions from get itself, such as an interruption,
            // land in the catch. Either way any failure leads to the aggregate exception rather
            // than a null return.
            results = getN1qlObservable(query, queryOptions)
                    .thenApply(qResult ->  qResult.rowsAsObject())
                    .exceptionally(ex -> {
                        failures.add(new CouchbaseAggregateException.Cause(new CouchbaseException("N1QL Error/Warning: " + ex)));
                        return null;
                    }).get();

        } catch (Exception e) {
            failures.add(new CouchbaseAggregateException.Cause(e));
        }

        if(!failures.isEmpty()){
            throw new CouchbaseAggregateException(failures);
        }

        return results;
    }


}
