/*
 * Fetches many documents at once through the reactive collection API and blocks until all lookups
 * finish. Each lookup becomes a ValueOrError: missing documents turn into null values, and any
 * other error is gathered into one CouchbaseAggregateException. The surviving results are returned
 * as JSON objects carrying their cas. Transactions are refused, and scope and collection come from
 * the provider configuration when one is given.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.CouchbaseClient;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseProviderConfiguration;
import com.mellano.msbase.persistence.couchbase.flux.ValueOrError;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.utils.ScopeUtils;
import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.java.ReactiveCollection;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.GetResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

public class GetReactiveOperation implements IGetBatchOperation {

	private final JsonToDtoTransformer jsonToDtoTransformer;
	private final String scope;
	private final String collection;
	protected final CouchbaseClient client;

	public GetReactiveOperation(CouchbaseAsyncOperationFields configuration) {
		jsonToDtoTransformer = new JsonToDtoTransformer(configuration);
		this.client = configuration.getClient();
		CouchbaseProviderConfiguration scopeConf = configuration.getCouchbaseProviderConfiguration();
		// Without a provider configuration, both names stay null and are passed to ScopeUtils that
		// way.
		if (scopeConf == null) {
			collection = null;
			scope = null;
		} else {
			collection = scopeConf.getCollection();
			scope = scopeConf.getScope();
			ScopeUtils.validateScopeAndCollection(scope, collection);
		}
	}

	private ReactiveCollection getCollection() {
		return ScopeUtils.getSyncCol(client, scope, collection).reactive();
	}

	@Override
	public List<JsonObject> executeBatch(Collection<String> rootDocKeys, ExecuteWrapper executeWrapper) {
		// executeWrapper must not be null; it is dereferenced before any lookup.
		if (executeWrapper.getCtx() != null) {
			throw new RuntimeException("MSB Reactive implementation does not yet support Transactions.");
		}
		ReactiveCollection collection = getCollection();
		Function<? super String, ? extends Publisher<ValueOrError<GetResult, Throwable>>> getOrError = ValueOrError
				.handleFailingMono(collection::get);
		// flatMap subscribes to the lookups concurrently, so results come back in completion
		// order, not in key order.
		Flux<ValueOrError<GetResult, Throwable>> query = Flux.fromIterable(rootDocKeys) //
				.flatMap(getOrError) //
				.map(this::suppressDocumentNotFound);
		// Blocks the calling thread until every lookup has produced either a value or an error.
		List<ValueOrError<GetResult, Throwable>> resultsOrErrors = query.collectList().block();
		raiseAggregateError(resultsOrErrors);
		return resultsToJson(resultsOrErrors);
	}

	private <T> void raiseAggregateError(List<ValueOrError<T, Throwable>> resultsOrErrors) {
		List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
		for (ValueOrError<T, Throwable> item : resultsOrErrors) {
			// Every error is collected instead of stopping at the first, so one exception reports
			// all failures together.
			if (item.isError()) {
				failures.add(new CouchbaseAggregateException.Cause(item.getError()));
			}
		}
		if (!failures.isEmpty()) {
			throw new CouchbaseAggregateException(failures);
		}
	}

	/**
	 * Called only after raiseAggregateError found no errors, so every item holds a value, which is
	 * null for a missing document. The nulls are filtered out, so the list can be shorter than the
	 * key collection.
	 */
	private <E> List<JsonObject> resultsToJson(List<ValueOrError<GetResult, E>> resultsOrErrors) {
		return resultsOrErrors.stream() //
				.map(ValueOrError::getValue) //
				.map(this::extractObject) //
				.filter(Objects::nonNull) //
				.collect(Collectors.toList());
	}

	private JsonObject extractObject(GetResult result) {
		if (result == null) {
			return null;
		}
		JsonObject jsonObject = result.contentAsObject();
		if (jsonObject == null) {
			return null;
		}
		// Adds the cas to the document content under "cas", the field DeleteAsyncOperation reads
		// for its CAS-checked remove.
		jsonObject.put("cas", result.cas());
		return jsonObject;
	}

	@Override
	public List<? extends IBaseCouchbaseDTO> transformJsonToDto(Collection<JsonObject> jsonDocs,
			Class<? extends IBaseCouchbaseDTO> objectType) {
		return jsonToDtoTransformer.transformJsonToDto(jsonDocs, objectType);
	}
	
	private static boolean isDocumentNotFound(Throwable ex) {
		return ex instanceof DocumentNotFoundException;
	}
	
	private <T> ValueOrError<T, Throwable> suppressDocumentNotFound(ValueOrError<T, Throwable> item) {
		if(item.isError() && isDocumentNotFound(item.getError())) {
			// ValueOrError does not have an "Empty value" concept,
			// so we put null instead. It will be discarded later.
			return ValueOrError.value(null);
		}
		return item;
	}
}
