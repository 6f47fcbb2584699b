/*
 * Contract for asynchronous sub-document mutations on one document key, each taking a cas value
 * and an ExecuteWrapper and completing with a MutateInResult. The interface is deprecated and
 * marked for removal.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.json.JsonValue;
import com.couchbase.client.java.kv.MutateInResult;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/*
 * Provides the mutate methods for sub-documents
 *
 */
@Deprecated(since = "6.11.0", forRemoval = true)
public interface ICouchbaseAsyncSubDocMutateOperation {

	/**
	 * Unlike the other mutation methods, this one also takes an ArraySubDocOperation alongside the
	 * values and paths.
	 */
	public abstract CompletableFuture<MutateInResult> getInsertOperationResult(String key, long cas, JsonObject value,
			List<? extends JsonValue> values, List<String> path, ArraySubDocOperation arrayOperation,
			ExecuteWrapper executeWrapper) throws Exception;

	/**
	 * This call is to support direct CRUD operations on sub-documents.
	 */
	public abstract CompletableFuture<MutateInResult> getDirectSubOperationResult(String key, long cas,
			List<SubDocData> values, ExecuteWrapper executeWrapper);

	public abstract CompletableFuture<MutateInResult> getUpdateOperationResult(String key, long cas, JsonObject value,
			List<? extends JsonValue> values, List<String> path, ExecuteWrapper executeWrapper) throws Exception;

	public abstract CompletableFuture<MutateInResult> getDeleteOperationResult(String key, long cas, JsonObject value,
			List<String> valuesToDelete, ExecuteWrapper executeWrapper) throws Exception;
}
