/*
 * Inserts a new document built from a JSON object. Without an attempt context in the
 * ExecuteWrapper, it inserts directly with timeout, retry, expiry and durability options; with
 * one, it inserts through the transaction. Durability comes from the wrapper if it sets a level,
 * else from the operation's level, else from the persist-to and replicate-to settings. Like
 * GetAsyncOperation, it tracks and logs concurrent callers, and it logs each call's time under
 * "ins".
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.InsertOptions;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public class InsertAsyncOperation extends CouchbaseAsyncJsonOperation {

	private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);
	private ConcurrentHashMap<Long, Long> threads = new ConcurrentHashMap<>();
	
	public InsertAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		super(couchbaseAsyncOperationFields);
	}

	@Override
	public CompletableFuture<JsonObject> execute(JsonObject jsonObject, ExecuteWrapper executeWrapper) {
		threads.put(Thread.currentThread().getId(), Thread.currentThread().getId());
		if (threads.size() > 1){
			util.logThread(new DBL("insert", threads.size(), 0L, null, null, null));
		}		
		long start = System.currentTimeMillis();

		try {
			String id = getDocumentId(jsonObject);

			// Computed before the null check below, so getExpiryWrapper may receive a null
			// wrapper. The value is used as seconds.
			long expiryToUse = getExpiryWrapper(executeWrapper, jsonObject);

			JsonObject content = getContent(jsonObject);
			

			if (executeWrapper == null) {
				executeWrapper = new ExecuteWrapper();
			}

			InsertOptions insertOptions = InsertOptions.insertOptions().timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS)).retryStrategy(getRetryStrategy()).expiry(Duration.ofSeconds(expiryToUse));
			if (executeWrapper.hasDurabilityLevel()) {
				insertOptions.durability(executeWrapper.getDurabilityLevel());
			} else if (isDurabilityLevel()) {
				insertOptions.durability(getDurabilityLevel());
			} else {
				insertOptions.durability(getPersistTo(), getReplicateTo());
			}

			try {
				if (executeWrapper.getCtx() == null) {
					// casUpdate runs after the server accepts the insert; an id that already
					// exists fails the future rather than this call.
					return getAsyncCol(client)
							.insert(id, content, insertOptions)
							.thenApply(casUpdate(jsonObject));
				} else {
					// The transactional insert receives only the collection, id and content, so
					// the timeout, expiry and durability in insertOptions are not applied on this
					// path.
					executeWrapper.getCtx().insert(getSyncCol(client), id, content);
					return CompletableFuture.completedFuture(jsonObject);
				}
			} catch (Exception e) {
				throw new CouchbaseAggregateException(id, e);
			}
		} finally {
			util.log(new DBL("ins", 1, System.currentTimeMillis() - start, client.getBucket().name(),getDocumentId(jsonObject),  null));
			threads.remove(Thread.currentThread().getId());			
		}
	}
	
}
