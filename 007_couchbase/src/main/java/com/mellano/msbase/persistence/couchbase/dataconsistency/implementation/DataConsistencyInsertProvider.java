/*
 * Routes insert handling to one of two delegate providers, choosing for each DTO whether it
 * continues an earlier version. A DTO counts as versioned only when it implements
 * IResourceEventInfoDTO and its previous version key is non-null. Versioned DTOs go to the
 * versioned provider and all others to the non-versioned one. For a batch, the DTOs are divided
 * into two lists and each delegate handles its list. The results are then combined by join, using
 * the map that split returned.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.IResourceEventInfoDTO;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DataConsistencyInsertProvider extends DataConsistencyProvider {

    /**
     * Both delegates are built in the constructor from the same fields and action type as this
     * provider.
     */
    private DataConsistencyInsertNonVersionedProvider dataConsistencyInsertNonVersionedProvider;
    private DataConsistencyInsertVersionedProvider dataConsistencyInsertVersionedProvider;

    public DataConsistencyInsertProvider(final CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
                                         final String actionType) {
        super(couchbaseAsyncOperationFields, actionType);
        dataConsistencyInsertVersionedProvider =
                new DataConsistencyInsertVersionedProvider(couchbaseAsyncOperationFields, actionType);
        dataConsistencyInsertNonVersionedProvider =
                new DataConsistencyInsertNonVersionedProvider(couchbaseAsyncOperationFields, actionType);
    }

    @Override
    protected String addMessageToResource(final IBaseCouchbaseDTO dto,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        if(isVersioned(dto)) {
            return dataConsistencyInsertVersionedProvider.addMessageToResource(dto, parameters);
        } else {
            return dataConsistencyInsertNonVersionedProvider.addMessageToResource(dto, parameters);
        }
    }

    @Override
    protected List<String> addMessagesToResources(final List<IBaseCouchbaseDTO> dtos,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        if (dtos.isEmpty()) {
            return Collections.emptyList();
        }
        // areVersioned keeps the order of dtos, so flag i belongs to dtos.get(i) when split reads
        // them.
        List<Boolean> areVersioned = areVersioned(dtos);
        int size = dtos.size();
        // Each list gets the full size as capacity because all DTOs may land in one list.
        List<IBaseCouchbaseDTO> versioned = new ArrayList<>(size);
        List<IBaseCouchbaseDTO> nonVersioned = new ArrayList<>(size);
        Map<String, Integer> indexMap = split(dtos, areVersioned, versioned, nonVersioned);
        // Both delegates are called even if one list is empty; each returns an empty list for
        // empty input without further work.
        List<String> versionedJsons = dataConsistencyInsertVersionedProvider.addMessagesToResources(versioned, parameters);
        List<String> nonVersionedJsons = dataConsistencyInsertNonVersionedProvider.addMessagesToResources(nonVersioned, parameters);
        List<String> jsons = join(dtos, versionedJsons, nonVersionedJsons, indexMap);
        return jsons;
    }

    @Override
    @Deprecated(since = "6.11.0", forRemoval = true)
    protected String addMessageToResource(final IBaseCouchbaseDTO dto, final String securityToken,
            final Map headers, final boolean isDisabled, final boolean removeEvents,
            final boolean isDisabledDestination) throws JsonProcessingException {
        // Applies the same routing rule as the parameters-based overload, then passes the separate
        // arguments on unchanged.
        if(isVersioned(dto)) {
            return dataConsistencyInsertVersionedProvider.addMessageToResource(dto, securityToken,
                headers, isDisabled, removeEvents, isDisabledDestination);
        } else {
            return dataConsistencyInsertNonVersionedProvider.addMessageToResource(dto, securityToken,
                headers, isDisabled, removeEvents, isDisabledDestination);
        }
    }

    private boolean isVersioned(final IBaseCouchbaseDTO dto) {
        // Example: a DTO implementing IResourceEventInfoDTO with a null previous version key is
        // treated as non-versioned, just like a DTO that does not implement the interface. The
        // instanceof check also guarantees that the cast in the versioned provider's
        // getPreviousKey succeeds.
        if(dto instanceof IResourceEventInfoDTO && ((IResourceEventInfoDTO)dto).getPreviousVersionKey() != null) {
            return true;
        }
        return false;
    }

    private List<Boolean> areVersioned(final List<IBaseCouchbaseDTO> dtos) {
        return dtos.stream().map(this::isVersioned).collect(Collectors.toList());
    }
}
