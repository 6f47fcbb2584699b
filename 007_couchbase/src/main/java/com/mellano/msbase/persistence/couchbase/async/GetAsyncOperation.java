/*
 * Reads documents by key asynchronously, and when configured falls back to replica copies if the
 * active read fails. It also checks whether keys exist, one at a time or in bulk. execute records
 * the calling thread in a shared map for the synchronous part of the call, and logs the map's size
 * whenever more than one thread is inside at once.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.utils.DBL;
import com.mellano.msbase.persistence.couchbase.utils.LoggingUtil;
import com.couchbase.client.java.AsyncCollection;
import com.couchbase.client.java.kv.ExistsResult;
import com.couchbase.client.java.kv.GetAllReplicasOptions;
import com.couchbase.client.java.kv.GetOptions;
import com.couchbase.client.java.kv.GetReplicaResult;
import com.couchbase.client.java.kv.GetResult;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class GetAsyncOperation extends CouchbaseAsyncKeyOperation implements IGetBatchOperation {

	private LoggingUtil util = new LoggingUtil(dbLoggingConfiguration);
	/**
	 * Keyed and valued by thread id; its size counts the threads currently inside execute.
	 */
	private ConcurrentHashMap<Long, Long> threads = new ConcurrentHashMap<>();
	

	public GetAsyncOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		super(couchbaseAsyncOperationFields);
	}

	@Override
	public CompletableFuture<GetResult> execute(String rootId) {
		threads.put(Thread.currentThread().getId(), Thread.currentThread().getId());
		if (threads.size() > 1){
			util.logThread(new DBL("get", threads.size(), 0L, null, null, null));
		}				
		long start = System.currentTimeMillis();

		CompletableFuture<GetResult> getResultFut = null;     
		try {
			getResultFut = getAsyncCol(client).get(rootId, GetOptions.getOptions().timeout(Duration.of(providerProperties.getTimeout(), ChronoUnit.MILLIS)).retryStrategy(getRetryStrategy()));
			if (providerProperties.getGetFromReplica()) {
				// Any failure of the active read, including a missing document, triggers a
				// blocking getAllReplicas call on the sync collection. The first replica found
				// becomes the result; if there are none, the original error is rethrown.
				getResultFut = getResultFut.exceptionally(ex -> {
					List<GetReplicaResult> replicaDocs = getSyncCol(client).getAllReplicas(rootId,GetAllReplicasOptions
							.getAllReplicasOptions().
							timeout(Duration.ofMillis(providerProperties.getTimeout()))
							.retryStrategy(getRetryStrategy()))
							.collect(Collectors.toList());
					if (!replicaDocs.isEmpty()) {
						return replicaDocs.get(0);
					}
					throw new CompletionException(ex);
				});
			}

			return getResultFut;
		} finally {
			util.log(new DBL("get", 1, System.currentTimeMillis() - start, client.getBucket().name(), rootId,  null));
			threads.remove(Thread.currentThread().getId());
		}
	}

	public boolean exists(String key) {
		return getSyncCol(client).exists(key).exists();
	}

	public List<Boolean> exists(List<String> keys) {
		AsyncCollection async = getAsyncCol(client);
		// All requests start before any join, so they run concurrently. The result list keeps the
		// order of the keys, and a failed request makes join throw a CompletionException.
		List<CompletableFuture<ExistsResult>> futures = keys.stream() //
				.map(async::exists) //
				.collect(Collectors.toList());

		return futures.stream() //
				.map(CompletableFuture::join) //
				.map(ExistsResult::exists) //
				.collect(Collectors.toList());
	}
}
