/*
 * Builds the JSON to store for a newly inserted document that has no earlier version, attaching
 * consistency data according to the mode in the parameters. In EXTERNAL mode a separate event is
 * created with action "insert" and no source document. The converted node is serialized after that
 * call, so whatever the call sets on it is included. Other modes embed the event data in the
 * document itself. The batch method takes the external-event path for all DTOs in one call.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class DataConsistencyInsertNonVersionedProvider extends DataConsistencyProvider {

    public DataConsistencyInsertNonVersionedProvider(
        final CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
        final String actionType) {
        super(couchbaseAsyncOperationFields, actionType);
    }

    @Override
    protected String addMessageToResource(final IBaseCouchbaseDTO dto,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        DataConsistencyMode mode = parameters.getMode();
        if(mode == DataConsistencyMode.EXTERNAL) {
            ObjectNode convertedDto = convert(dto);
            // Optional.empty() is passed because an inserted document has nothing before it to
            // record as the event source.
            createExternalEventAndUpdateMainDocument(convertedDto, parameters, "insert", Optional.empty());
            return getJsonRepresentation(convertedDto);
        } else {
            // The flag passed as isDisabled is true only in EMBEDDED mode, and it also decides
            // whether the security token is written.
            return convertDtoToObjectWithEvents(dto, parameters.getHeaders(), parameters.getSecurityToken(),
                    (mode == DataConsistencyMode.EMBEDDED));
        }
    }

    @Override
    protected List<String> addMessagesToResources(final List<IBaseCouchbaseDTO> dtos,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        // Empty input returns at once, so no conversion or event creation runs for an empty batch.
        if (dtos.isEmpty()) {
            return Collections.emptyList();
        }
        List<ObjectNode> objectsToUpdate = convert(dtos);
        // an insert has no previous document, so every source is null
        List<JsonObject> sources = Collections.nCopies(dtos.size(), null);
        createExternalEventsAndUpdateMainDocuments(objectsToUpdate, parameters, "insert", sources);
        return getJsonRepresentations(objectsToUpdate);
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    protected String convertDtoToObjectWithEvents(final IBaseCouchbaseDTO dto, final Map headers,
            final String securityToken, final boolean isDisabled) throws JsonProcessingException {
        ObjectNode convertedDto = convertDto(dto, "insert", isDisabled);
        if(isDisabled) {
            setSecurityToken(convertedDto, securityToken);
        }
        // Kafka headers are set in every mode that reaches this method, after the optional token.
        setKafkaHeaders(convertedDto, headers);
        return getJsonRepresentation(convertedDto);
    }
}
