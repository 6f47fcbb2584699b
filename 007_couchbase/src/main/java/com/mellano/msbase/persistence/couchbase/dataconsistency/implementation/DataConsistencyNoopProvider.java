/*
 * Passes DTOs through without any consistency data: each one is turned into its stored JSON by
 * transformBaseResource, and the parameters are ignored. The batch method handles every DTO the
 * same way, in list order.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.stream.Collectors;

public class DataConsistencyNoopProvider extends DataConsistencyProvider {

    public DataConsistencyNoopProvider(final CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
                                       final String actionType) {
        super(couchbaseAsyncOperationFields, actionType);
    }

    @Override
    protected String addMessageToResource(final IBaseCouchbaseDTO dto,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        return transformBaseResource(dto);
    }

    @Override
    protected List<String> addMessagesToResources(final List<IBaseCouchbaseDTO> dtos,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
            return dtos.stream()
                .map(dto -> {
                    // The checked JsonProcessingException cannot leave the lambda, so it is
                    // wrapped in IllegalArgumentException; the first failing DTO aborts the whole
                    // batch.
                    try {
                        return addMessageToResource(dto, parameters);
                    } catch (JsonProcessingException e) {
                        throw new IllegalArgumentException(e);
                    }
                })
                .collect(Collectors.toList());
    }
}
