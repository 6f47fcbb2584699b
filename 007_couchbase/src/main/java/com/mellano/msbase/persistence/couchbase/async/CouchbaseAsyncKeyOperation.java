/*
 * Base for key-based reads, where a subclass supplies the per-key asynchronous execute that
 * returns a GetResult. executeBatch reads the keys in one of two ways. Inside the transaction
 * context held by the ExecuteWrapper, it reads them synchronously one at a time. Outside a
 * transaction, it starts one future per key and joins them all. Missing documents are skipped
 * without error, other failures are gathered into one aggregate exception, and returned objects
 * get a "cas" field.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.couchbase.client.core.error.DocumentNotFoundException;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.GetResult;
import com.couchbase.transactions.TransactionGetResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CouchbaseAsyncKeyOperation extends CouchbaseAsyncOperationBase implements ICouchbaseAsyncCrudOperationByKey {
    /**
     * The logger is named after CouchbaseAsyncOperationBase, so its entries appear under that
     * class rather than this one.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(CouchbaseAsyncOperationBase.class);


    CouchbaseAsyncKeyOperation(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        super(couchbaseAsyncOperationFields);
    }

    abstract CompletableFuture<GetResult> execute(String key);

    public CompletableFuture<GetResult> getCrudAsyncByKey(String key) {
        return execute(key);
    }

    /**
     * Matches only a DocumentNotFoundException wrapped in a CompletionException, as join reports
     * it; a bare DocumentNotFoundException does not match.
     */
    private boolean isDocumentNotFound(Throwable ex){
        if(ex instanceof CompletionException && ex.getCause() instanceof DocumentNotFoundException) {
            return true;
        }

        return false;
    }

    /**
     * Same check as the one-argument form, but also logs the missing key at debug level.
     */
    private boolean isDocumentNotFound(Throwable ex, String key){
        if(ex instanceof CompletionException && ex.getCause() instanceof DocumentNotFoundException) {
            LOGGER.debug("document not found. key:{}", key);
            return true;
        }

        return false;
    }

    public List<JsonObject> executeBatch(Collection<String> keys, ExecuteWrapper executeWrapper) {
        List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<>());

        List<CompletableFuture<GetResult>> futures = new ArrayList<>();
        List<GetResult> results = new ArrayList<>();
        try {

            // With a transaction context, each key is read through the context against the
            // synchronous collection, and the contents are returned directly without a "cas"
            // field; an exception from get ends the loop and goes to the catch below.
            if(executeWrapper.getCtx() != null){

                List<JsonObject> resultsObjects = new ArrayList<>();

                for (String key : keys) {
                    TransactionGetResult result = executeWrapper.getCtx().get(this.getSyncCol(client), key);
                    resultsObjects.add(result.contentAsObject());
                }

                return resultsObjects;
            }


            for (String key : keys) {
                CompletableFuture<GetResult> fut = getCrudAsyncByKey(key)
                        .exceptionally(ex -> {
                            // A missing key resolves to null and is dropped after join, so the
                            // result can be shorter than keys; e.g. three keys with one missing
                            // yields two objects and no exception.
                            if(!isDocumentNotFound(ex,key)) {
                                failures.add(new CouchbaseAggregateException.Cause(key, ex));
                            }
                            return null;

                        });
                futures.add(fut);
            }

            results.addAll(futures.stream().map(CompletableFuture::join).filter(Objects::nonNull).collect(Collectors.toList()));
        }catch (Exception ex) {
            if(!isDocumentNotFound(ex)) {
                failures.add(new CouchbaseAggregateException.Cause(ex));
            }
        }

        if(!failures.isEmpty()){
            throw new CouchbaseAggregateException(failures);
        }

        // Each object gets the document's CAS value under "cas", overwriting any field of that
        // name in the content; a result whose content is null becomes a null entry in the list.
        return results.stream().map(result -> {
                                if(result == null)
                                    return null;
                                JsonObject jsonObject = result.contentAsObject();
                                if(jsonObject == null) {
                                    return null;
                                }
                                jsonObject.put("cas", result.cas());
                                return jsonObject;
                            }).collect(Collectors.toList());
    }


}
