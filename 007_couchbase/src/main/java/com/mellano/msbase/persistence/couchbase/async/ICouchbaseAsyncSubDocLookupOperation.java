package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.couchbase.client.java.kv.LookupInResult;
import com.couchbase.client.java.kv.LookupInSpec;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Provides the lookup methods required to get couchbase sub documents
 *
 */
public interface ICouchbaseAsyncSubDocLookupOperation {

    /**
     * Get a map of the documents
     *
     * @param rootId
     * @throws Exception
     */
    public abstract CompletableFuture<LookupInResult> getKeyPathMapCompletableFuture(String rootId) throws Exception;

    /**
     * get sub docs
     * @param rootId_map
     * @throws Exception
     */
    public abstract CompletableFuture<LookupInResult> getKeyPathMapEntries(String rootId_map, Collection<IComplexKey> keysPath) throws Exception;

    /**
     * get sub docs
     * @param rootId
     * @param keys
     * @throws Exception
     */
    public abstract CompletableFuture<LookupInResult> getSubDocs(String rootId, Collection<String> keys) throws Exception;

    /**
     * get sub docs
     * @param rootId
     * @param keys
     */
    public abstract LookupInResult getSubDocsResults(String rootId, Collection<String> keys);

    /**
     * get the results from mget operation
     * @param docId
     * @param causes
     * @param specs
     */
    public abstract LookupInResult getLookupInResult(String docId, List<CouchbaseAggregateException.Cause> causes, List<LookupInSpec> specs);

    /**
     * Get a map of the root docs and their key paths
     *
     * @param rootDocIds list of root docs
     */
    public Map<String, Map<String, String>> getKeyPathMap(List<String> rootDocIds);

    /**
     * Get a map of the key paths using a documents id
     *
     * @param rootDocId
     */
    public Map<String, String> getKeyPathMap(String rootDocId);

    /**
     * Get the root documents and their keypaths.
     *
     * @param rootDocIds the doc ids
     */
    default public Map<String, RootDocInfo> getRootDocInfo(List<String> rootDocIds) {
        
        // Root ids missing from this map are also missing from the result.
        Map<String, Map<String, String>> docs = getKeyPathMap(rootDocIds);
        
        // The keys come from a map, so toMap cannot hit duplicates. The second RootDocInfo
        // argument is always left null here.
        Map<String, RootDocInfo> docMap = docs.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> new RootDocInfo(e.getValue(), null)));
        
        // The result is empty when getKeyPathMap returns no entries.
        return docMap;
    }

}
