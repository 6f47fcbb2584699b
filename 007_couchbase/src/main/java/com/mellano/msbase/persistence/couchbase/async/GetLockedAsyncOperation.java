/*
 * Fetches a document and locks it on the server for the configured lock time, returning the future
 * of the locked read.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.kv.GetAndLockOptions;
import com.couchbase.client.java.kv.GetResult;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

public class GetLockedAsyncOperation extends CouchbaseAsyncKeyOperation {

    private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);
    
    public GetLockedAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        super(couchbaseAsyncOperationFields);
    }

    @Override
    public CompletableFuture<GetResult> execute(String rootId){
        long start = System.currentTimeMillis();

        try {
            // The lock time is read as seconds, the timeout as milliseconds.
            return getAsyncCol(client).getAndLock(rootId, Duration.of(providerProperties.getLockTime(), ChronoUnit.SECONDS), GetAndLockOptions.getAndLockOptions().timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS)).retryStrategy(getRetryStrategy()));
       
        } catch (Exception e) {
            // Only synchronous failures reach this catch; a failed lock or a missing key surfaces
            // through the returned future.
            throw new CouchbaseAggregateException(rootId, e);
        } finally {
            // Runs on every path. The elapsed time covers issuing the request, not its completion.
            util.log(new DBL("getLocked", 1, System.currentTimeMillis() - start, client.getBucket().name(), rootId,  null));
        }
    }
}
