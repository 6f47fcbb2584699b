/*
 * Releases a lock on a Couchbase document through the async collection API, using the id and CAS
 * taken from the given wrapper. The returned future completes with that same wrapper. Each call's
 * duration is logged under "unl" whether issuing it succeeds or throws.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.UnlockOptions;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

public class UnlockAsyncOperation extends CouchbaseAsyncJsonOperation {

	public UnlockAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		super(couchbaseAsyncOperationFields);
	}

	
	private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);

	@Override
	public CompletableFuture<JsonObject> execute(JsonObject obj,ExecuteWrapper executeWrapper) {
		long start = System.currentTimeMillis();
		try {
			String key = getDocumentId(obj);
			long cas = getCas(obj);
			UnlockOptions unlockOptions = UnlockOptions.unlockOptions().timeout(Duration.of(providerProperties.getTimeout(),ChronoUnit.MILLIS)).retryStrategy(getRetryStrategy());

			try {
				// The future completes with the input object rather than the unlock result, so
				// callers get back the wrapper they passed in.
				return getAsyncCol(client).unlock(key,cas,unlockOptions).thenApply(v-> obj);
			} catch (Exception e) {
				// Only exceptions thrown while issuing the call are wrapped with the key; failures
				// of the unlock itself arrive through the future.
				throw new CouchbaseAggregateException(key, e);
			}
		} finally { 
			// Runs in finally, so the logged time ends when the call is issued, not when the
			// future completes.
			util.log(new DBL("unl", 1, System.currentTimeMillis() - start, client.getBucket().name(), getDocumentId(obj), null) );
			
		}
		
		
	}

	
}
