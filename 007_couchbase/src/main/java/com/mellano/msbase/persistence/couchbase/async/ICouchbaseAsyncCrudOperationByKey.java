/*
 * Contract for an asynchronous operation that completes with the read result for a document key.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.couchbase.client.java.kv.GetResult;

import java.util.concurrent.CompletableFuture;

public interface ICouchbaseAsyncCrudOperationByKey {

    public CompletableFuture<GetResult> getCrudAsyncByKey(String keyId);
    
}
