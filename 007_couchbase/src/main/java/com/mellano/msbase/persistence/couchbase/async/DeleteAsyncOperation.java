/*
 * Deletes one document named by the id in a JSON object. When the ExecuteWrapper carries no
 * attempt context, it does a direct, CAS-checked remove. The direct path returns a future that
 * completes after the server removes the document, applying casUpdate to the input. With an
 * attempt context, the document is removed synchronously inside the transaction and the input is
 * returned as is. Each call logs its elapsed time under "delete", even when it throws.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.RemoveOptions;
import com.couchbase.transactions.TransactionGetResult;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

public class DeleteAsyncOperation extends CouchbaseAsyncJsonOperation {

    public DeleteAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        super(couchbaseAsyncOperationFields);
    }
    /**
     * Instance initializers run after the super constructor returns, so this sees
     * dbLoggingConfiguration as it stands at that point.
     */
    private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);

    @Override
    public CompletableFuture<JsonObject> execute(JsonObject jsonObject, ExecuteWrapper executeWrapper) {
        long start = System.currentTimeMillis();

        try {
            String key = getDocumentId(jsonObject);

            if (executeWrapper == null) {
                executeWrapper = new ExecuteWrapper();
            }

            try {
                if (executeWrapper.getCtx() == null) {
                    // The cas option makes the remove fail if the document changed since the
                    // object's cas was read. Because cas takes a primitive long, a missing "cas"
                    // field throws a NullPointerException, which the catch below wraps.
                    RemoveOptions deleteOptions = RemoveOptions.removeOptions()
                            .cas(jsonObject.getLong("cas"))
                            .timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS))
                            .retryStrategy(getRetryStrategy());
                    if (isDurabilityLevel()) {
                        deleteOptions.durability(getDurabilityLevel());
                    } else {
                        deleteOptions.durability(getPersistTo(), getReplicateTo());
                    }

                    return getAsyncCol(client).
                            remove(key, deleteOptions)
                            .thenApply(casUpdate(jsonObject));
                } else {
                    TransactionGetResult existingDoc = executeWrapper.getCtx().get(getSyncCol(client), key);
                    executeWrapper.getCtx().remove(existingDoc);
                    return CompletableFuture.completedFuture(jsonObject);
                }
            } catch (Exception e) {
                throw new CouchbaseAggregateException(key, e);
            }
        } finally {
            util.log(new DBL("delete", 1, System.currentTimeMillis() - start, client.getBucket().name(), getDocumentId(jsonObject), null));
        }
    }

}
