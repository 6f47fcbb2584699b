/*
 * Defines couchbase DTO providers, combining the generic couchbase provider, IProvider and mutator
 * contracts with bulk raw JsonObject operations. It also gives access to the client, properties,
 * bucket name and cluster configuration. The defaults for raw queries, scope, collection and
 * keyspace path throw UnsupportedOperationException, so callers may use them only with
 * implementations that override them.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.config.ICouchbaseEnvironment;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.transaction.ICouchbaseMutator;
import com.mellano.msbase.repository.interfaces.IProvider;
import com.mellano.msbase.repository.key.interfaces.IComplexKey;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.query.QueryOptions;

import java.util.Collection;
import java.util.List;

/**
 * Interface to be implemented by a couchbase provider.
 */
public interface ICouchbaseDTOProvider extends ICouchbaseProvider<IBaseCouchbaseDTO, Object, IKey, IComplexKey>, IProvider, ICouchbaseMutator<IBaseCouchbaseDTO> {

    public Collection<JsonObject> insertRawObjectList(Collection<JsonObject> list);
    public Collection<JsonObject> upsertRawObjectList(Collection<JsonObject> list);
    public CouchbaseClient getClient();
    public ICouchbaseProviderProperties getProviderProperties();
    public String getBucketName();
    public ICouchbaseEnvironment getCouchbaseClusterConfiguration();
    public Collection<JsonObject> getRawObjectList(Collection<String> keys);

    /**
     * Example: calling rawQuery on a provider that keeps this default fails at runtime instead of
     * returning an empty list.
     */
    default List<JsonObject> rawQuery(String statement, QueryOptions queryOptions) {
        throw new UnsupportedOperationException();
    }

    default String getScope() {
        throw new UnsupportedOperationException();
    }

    default String getCollection() {
        throw new UnsupportedOperationException();
    }

    default String getKeyspacePath() {
        throw new UnsupportedOperationException();
    }

}
