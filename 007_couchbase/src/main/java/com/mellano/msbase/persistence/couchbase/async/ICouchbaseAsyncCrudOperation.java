/*
 * Contract for an asynchronous operation that takes a JSON document and an ExecuteWrapper and
 * completes with a JSON result.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.couchbase.client.java.json.JsonObject;

import java.util.concurrent.CompletableFuture;

public interface ICouchbaseAsyncCrudOperation {

    public CompletableFuture<JsonObject> getCrudAsync(JsonObject jsonObject,ExecuteWrapper executeWrapper) throws Exception;
    
}
