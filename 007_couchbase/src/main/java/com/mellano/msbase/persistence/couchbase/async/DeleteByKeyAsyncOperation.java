/*
 * Deletes a document by key in two steps: it reads the document, then removes it without a CAS
 * check. The future completes with the read content passed through casUpdate, and fails if either
 * step fails, for example when the key does not exist.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.GetResult;
import com.couchbase.client.java.kv.RemoveOptions;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

public class DeleteByKeyAsyncOperation extends CouchbaseAsyncKeyOperation {

    
    private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);
    
    public DeleteByKeyAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        super(couchbaseAsyncOperationFields);
    }

    @Override
    CompletableFuture<GetResult> execute(String rootId) {
        return null;
    }

    /**
     * Only errors thrown while starting the read are wrapped here; later failures arrive through
     * the future. The logged time covers issuing the read, not its completion.
     */
    public CompletableFuture<JsonObject> executeDelete(String rootId) {
        long start = System.currentTimeMillis();

        try {
            return getAsyncCol(client).get(rootId).thenCompose(result -> remove(rootId, result));
        } catch (Exception e) {
            throw new CouchbaseAggregateException(rootId, e);
        } finally {
            util.log(new DBL("deleteByKey", 1, System.currentTimeMillis() - start, client.getBucket().name(), rootId,  null));
        }
    }

    /**
     * Sets only a timeout and a retry strategy, with no durability setting.
     */
    private CompletableFuture<JsonObject> remove(String rootId, GetResult result) {
        RemoveOptions deleteOptions = RemoveOptions.removeOptions()
                .timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS))
                .retryStrategy(getRetryStrategy());

        return getAsyncCol(client).
                remove(rootId, deleteOptions)
                .thenApply(casUpdate(result.contentAsObject()));
    }
}
