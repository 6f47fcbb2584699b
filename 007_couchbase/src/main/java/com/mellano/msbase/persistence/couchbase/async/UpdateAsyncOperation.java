/*
 * Replaces an existing Couchbase document with the wrapper's content. Without a transaction
 * context it calls replace directly, with a CAS check, expiry, timeout, retry and durability
 * options. When the ExecuteWrapper holds a context, the replace runs inside that transaction
 * instead. Each call is logged under "upd" with the time taken to issue it.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.ReplaceOptions;
import com.couchbase.transactions.TransactionGetResult;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;

public class UpdateAsyncOperation extends CouchbaseAsyncJsonOperation{
	public UpdateAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		super(couchbaseAsyncOperationFields);
	}
		
	private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);

	@Override
	public CompletableFuture<JsonObject> execute(JsonObject jsonObject,ExecuteWrapper ctx1) {
		long start = System.currentTimeMillis();
		try {
		String key = getDocumentId(jsonObject);
		long expiry = getExpiryWrapper(ctx1,jsonObject);
		JsonObject content = getContent(jsonObject);
		if (ctx1 == null)
			ctx1 = new ExecuteWrapper();
		// Passes the wrapper's "cas", so the server rejects the replace if the document has
		// changed since that CAS was read.
		ReplaceOptions options = ReplaceOptions.replaceOptions().cas(jsonObject.getLong("cas")).timeout(Duration.of(providerProperties.getTimeout(),ChronoUnit.MILLIS))
		.retryStrategy(getRetryStrategy()).expiry(Duration.ofSeconds(expiry));
		// Uses either a single durability level or the persist-to/replicate-to pair, never both.
		if (isDurabilityLevel())
			options.durability(getDurabilityLevel());
		else {
			options.durability(getPersistTo(), getReplicateTo());
		}
		try {
			if(ctx1.getCtx() == null) {
				// Non-transactional path: the replace runs asynchronously, and its result is
				// mapped through casUpdate with the original wrapper.
				return getAsyncCol(client).replace(key,content,options).thenApply(casUpdate(jsonObject));
			}
			
			else {
				

				// The transactional replace needs a TransactionGetResult, so the document is first
				// read through the context; both calls block, and the returned future is already
				// complete.
				TransactionGetResult doc = ctx1.getCtx().get(getSyncCol(client),key);
				TransactionGetResult result = ctx1.getCtx().replace(doc, content);
				
				// Completes with the new content rather than the wrapper; the expiry and
				// durability options built above are not used on this path.
				return CompletableFuture.completedFuture(result.contentAsObject());
			}
			
			
		} catch (Exception e) {
			throw new CouchbaseAggregateException(key, e);
		}
	} finally {
		util.log(new DBL("upd", 1, System.currentTimeMillis() - start, client.getBucket().name(), getDocumentId(jsonObject), null) );
		
	}
		
	}
	
	
}
