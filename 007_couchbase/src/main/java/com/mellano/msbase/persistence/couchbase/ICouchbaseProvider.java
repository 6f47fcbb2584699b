package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.async.ArraySubDocOperation;
import com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper;
import com.mellano.msbase.persistence.couchbase.async.SubDocData;
import com.mellano.msbase.persistence.couchbase.async.SubDocOperationResult;
import com.mellano.msbase.persistence.couchbase.async.SubDocUpdate;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseSubCouchbaseDTO;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.mellano.msbase.repository.utils.IdGeneratorHolder;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.MutateInResult;
import com.couchbase.client.java.query.QueryOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This interface provides an abstraction for operations supplied by data access (i.e. repository)
 * implementations remaining storage implementation details opaque to data access.
 *
 * <p>
 * In Couchbase terminology the interface typically operates on collections (whether for retrieval
 * or for modification) although individual activity type operations (e.g. fetch) might optionally
 * be supplied in order facilitate access scenarios involving single entities.
 * </p>
 *
 * @param <T> type of entities stored in the persistency.
 * @param <R> type of entities retrieved by native queries.
 * @param <K> type of the keys used to access entities stored in the persistency.
 * @param <CK> type of composite key used to access entities stored in persistency
 */

public interface ICouchbaseProvider<T, R, K, CK> extends IdGeneratorHolder, ITransactionProvider {

    T insert(T t);

    /**
     * The Trx variants run the insert through the given ExecuteWrapper rather than on their own.
     */
    T insertTrx(T t, ExecuteWrapper trxWrapper);

    List<? extends T> insert(Collection<? extends T> t);

    List<? extends T> insertTrx(Collection<? extends T> t, ExecuteWrapper trxWrapper);

 // InsertWithinDoc:
    T insertSubDocAt(T t, String docPath);

    /**
     * The ArraySubDocOperation selects how the DTO is placed into the array found at docPath.
     */
    T insertSubDocArrAt(T t, String docPath, ArraySubDocOperation op);

    /**
     * The LinkedHashMap pairs each DTO with the document path to insert it at, and keeps the pairs
     * in insertion order.
     */
    List<? extends T> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> docs);

    List<? extends T> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> docs, ArraySubDocOperation op);

    List<? extends IBaseCouchbaseDTO> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> docs,
                                                        ArraySubDocOperation op, ExecuteWrapper executeWrapper);

    /**
     * The composite key identifies the target document instead of the DTO's own key.
     */
    T insertSubDocAt(T t, String docPath, CK compositeKey);

    List<? extends T> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> docs, CK compositeKey);

    List<? extends T> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> docs, IBaseSubCouchbaseDTO subDto);

    List<? extends IBaseCouchbaseDTO> insertSubDocColAt(LinkedHashMap<? extends IBaseCouchbaseDTO, String> docs,
                                                        IComplexKey compositeKey, ExecuteWrapper executeWrapper);

    T update(T t);

    /**
     * Both this method and updateTrx take an ExecuteWrapper, so implementations decide how they
     * differ.
     */
    T update(T t, ExecuteWrapper trxWrapper);

    T updateTrx(T t, ExecuteWrapper trxWrapper);

    List<? extends T> update(Collection<? extends T> t);

    List<? extends T> update(Collection<? extends T> t, ExecuteWrapper trxWrapper);

    List<? extends T> updateTrx(Collection<? extends T> t, ExecuteWrapper trxWrapper);

    /**
     * Convenience overload that runs with a new ExecuteWrapper. It ends in updateSubDocCollAt,
     * whose default throws UnsupportedOperationException unless an implementation overrides it.
     */
    default String updateSubDocAt(SubDocUpdate update){
        return updateSubDocAt(update,new ExecuteWrapper());
    }

    /**
     * Wraps the single update in a one-element list and returns the entry stored under its root
     * key. The result is null if the returned map has no entry for that key.
     */
    default String updateSubDocAt(SubDocUpdate update, ExecuteWrapper executeWrapper){
        return this.updateSubDocCollAt(List.of(update),executeWrapper).get(update.getRootKey());
    }

    /**
     * Convenience overload that runs with a new ExecuteWrapper.
     */
    default Map<IKey, String> updateSubDocCollAt(List<SubDocUpdate> updateCollection){
        return updateSubDocCollAt(updateCollection,new ExecuteWrapper());
    }

    /**
     * All sub-document update defaults route here, so implementations must override this method to
     * support them. The result maps each update's root key to a String value.
     */
    default Map<IKey, String> updateSubDocCollAt(List<SubDocUpdate> updateCollection, ExecuteWrapper executeWrapper){
        throw new UnsupportedOperationException();
    }


    T delete(T t);

    T deleteTrx(T t, ExecuteWrapper trxWrapper);

    List<? extends T> delete(Collection<? extends T> t);

    List<? extends T> deleteTrx(Collection<? extends T> t, ExecuteWrapper trxWrapper);

    void upsert(T t);

    void upsert(Collection<? extends T> t);

    /*
     * - Deletes the entities specified within given set from the persistency.
     */

    @Deprecated
    void deleteByKey(String key);

    /**
     * Unlike the single-key variant, this returns the JSON of the removed documents.
     */
    @Deprecated
    List<JsonObject> deleteByKey(Collection<String> key);

    void flush();

    T get(String key, Class<? extends T> t);

    List<? extends T> get(Collection<String> keys, Class<? extends T> t);

    List<? extends T> getTrx(Collection<String> keys, Class<? extends T> t, ExecuteWrapper trxWrapper);

    T get(IKey key, Class<? extends T> t);

    List<? extends T> get(List<IKey>  keys, Class<? extends T> t);

    T get(K key, String subKey, Class<? extends T> t);

    List<? extends T> get(K key, List<String> subKeys, Class<? extends T> t);


    /**
     * Lock document during fetch (GetAndLock), documents must be unlocked later
     * @param key entity key
     */
    T getLocked(String key, Class<? extends T> t);

    /**
     * Every document fetched here stays locked until it is passed to unlock or the server lock
     * expires.
     */
    List<? extends T> getLocked(Collection<String> keys, Class<? extends T> t);

    void unlock(T t);

    void unlock(Collection<? extends T> t);


    ObjectMapper getObjectMapper();


    List<? extends R> query(String query, Class<? extends R> t);

    List<? extends R> query(String query, QueryOptions options, Class<? extends R> t);

    List<? extends T> queryAndGet(String query, Class<? extends T> t);

    List<? extends T> queryAndGet(String query, QueryOptions options, Class<? extends T> t);


    /**
     * The caller supplies the CAS value it expects the document to have, and each result is
     * wrapped together with its MutateInResult.
     */
    List<SubDocOperationResult<MutateInResult>> directSubDocMutate (String key, long cas, List<SubDocData> subDocDataList,
                                                                    ExecuteWrapper executeWrapper);


}
