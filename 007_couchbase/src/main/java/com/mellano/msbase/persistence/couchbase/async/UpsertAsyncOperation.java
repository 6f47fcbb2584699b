/*
 * Writes a document with Couchbase upsert, creating or overwriting it with no CAS check. It uses
 * the wrapper's id and content with expiry, timeout, retry and durability options. The result is
 * mapped through casUpdate with the original wrapper, and each call is logged under "ups".
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.UpsertOptions;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

public class UpsertAsyncOperation extends CouchbaseAsyncJsonOperation{
	public UpsertAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		super(couchbaseAsyncOperationFields);
	}

	
	
	private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);
	
	@Override
	public CompletableFuture<JsonObject> execute(JsonObject jsonObject,ExecuteWrapper ctx1) {
		long start = System.currentTimeMillis();
		try {
		String key = getDocumentId(jsonObject);
		// The expiry is taken as seconds when passed to Duration.ofSeconds below.
		long expiry = getExpiryWrapper(ctx1,jsonObject);
		JsonObject content = getContent(jsonObject);

		UpsertOptions options = UpsertOptions.upsertOptions().timeout(Duration.of(providerProperties.getTimeout(),ChronoUnit.MILLIS))
				.retryStrategy(getRetryStrategy()).expiry(Duration.ofSeconds(expiry));
		if(isDurabilityLevel()){
			options.durability(getDurabilityLevel());
		}
		else {
			options.durability(getPersistTo(), getReplicateTo());
		}
		try {
			// No transaction context is consulted, so an upsert always goes straight to the
			// collection.
			return getAsyncCol(client).upsert(key,content,options).thenApply(casUpdate(jsonObject));
		} catch (Exception e) {
			// Only exceptions thrown while issuing the call are wrapped with the key; later
			// failures surface through the future.
			throw new CouchbaseAggregateException(key, e);
		}

	} finally { 
		// Logged in finally, so a call that fails while being issued is still timed and recorded.
		util.log(new DBL("ups", 1, System.currentTimeMillis() - start, client.getBucket().name(), getDocumentId(jsonObject), null) );
		
	}
		
	}
	
	
}
