/*
 * Base for operations on whole JSON documents, where a subclass supplies the single-document
 * asynchronous execute and this class fans a batch out over it. executeBatch starts one future per
 * document, waits for all of them, and turns any per-document failure into a single aggregate
 * exception that carries the document ids.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.couchbase.client.java.json.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public abstract class CouchbaseAsyncJsonOperation extends CouchbaseAsyncOperationBase implements ICouchbaseAsyncCrudOperation {

    CouchbaseAsyncJsonOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields ) {
        super(couchbaseAsyncOperationFields);
    }

    public CompletableFuture<JsonObject> getCrudAsync(JsonObject content, ExecuteWrapper executeWrapper) {
       return execute(content,  executeWrapper);
    }

    abstract public CompletableFuture<JsonObject> execute(JsonObject content, ExecuteWrapper executeWrapper) ;

    /**
     * The failures list is synchronized because the exceptionally callbacks can run on other
     * threads while it is being filled. A failed future resolves to null, so join does not throw
     * for it and the null is filtered out; with three documents and one failing, the caller gets
     * an aggregate exception with one cause, not two results.
     */
    public List<JsonObject> executeBatch(Collection<JsonObject> documents, ExecuteWrapper executeWrapper) {
        List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<>());
        List<JsonObject> results = new ArrayList<>();

        List<CompletableFuture<JsonObject>> futures = new ArrayList<>();
        try {
            for (JsonObject doc : documents) {
                CompletableFuture<JsonObject> completableFuture = getCrudAsync(doc, executeWrapper)
                        .exceptionally(ex -> {
                            String id = getDocumentId(doc);
                            failures.add(new CouchbaseAggregateException.Cause(id, ex));
                            return null;
                        });

                futures.add(completableFuture);
            }

            results.addAll(futures.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList()));
        } catch (Exception e) {
            // Catches exceptions thrown while starting an execute call or surfacing from join,
            // such as one thrown by getDocumentId inside the callback; these are recorded without
            // a document id.
            failures.add(new CouchbaseAggregateException.Cause(e));
        }

        if(!failures.isEmpty()){
            throw new CouchbaseAggregateException(failures);
        }

        return results;
    }
}
