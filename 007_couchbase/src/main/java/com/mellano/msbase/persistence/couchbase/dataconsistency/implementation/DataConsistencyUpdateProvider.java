/*
 * Builds the stored JSON for an updated DTO. In EXTERNAL mode the stored document is read as the
 * event source and a separate "update" event is created. Otherwise the security token (EMBEDDED
 * only) and the Kafka headers are set on the converted node. A message is then added through
 * addMessageToPersistedDto and filled with resource event info and an optional destination
 * snapshot. Batch updates go through the external-event path, with sources read for each DTO.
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
import java.util.Optional;

public class DataConsistencyUpdateProvider extends DataConsistencyProvider{

    public DataConsistencyUpdateProvider(final CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
                                         final String actionType) {
        super(couchbaseAsyncOperationFields, actionType);
    }

    @Override
    protected String addMessageToResource(final IBaseCouchbaseDTO dtoToUpdate,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        ObjectNode objectToUpdate = convert(dtoToUpdate);
        DataConsistencyMode mode = parameters.getMode();
        if(mode == DataConsistencyMode.EXTERNAL) {
            JsonObject source = getSource(dtoToUpdate);
            // Optional.of requires getSource to return a non-null document here; a null would
            // throw before any event is created.
            createExternalEventAndUpdateMainDocument(objectToUpdate, parameters, "update", Optional.of(source));
        } else {
            if(mode == DataConsistencyMode.EMBEDDED) {
                setSecurityToken(objectToUpdate, parameters.getSecurityToken());
            }
            setKafkaHeaders(objectToUpdate, parameters.getHeaders());
            ObjectNode message = addMessageToPersistedDto(dtoToUpdate, objectToUpdate,
                (mode == DataConsistencyMode.EMBEDDED), parameters.removeEvents());
            setResourceEventInfoOnMessage(message, objectToUpdate, dtoToUpdate.getClass());
            // isMinimal is passed as isDisabledDestination, so minimal messages carry no
            // destination.
            addUpdateObjectToMessage(message, objectToUpdate, parameters.isMinimal());
        }
        return getJsonRepresentation(objectToUpdate);
    }

    @Override
    protected List<String> addMessagesToResources(final List<IBaseCouchbaseDTO> dtos,
        final IDataConsistencyParameters parameters) throws JsonProcessingException {
        if (dtos.isEmpty()) {
            return Collections.emptyList();
        }
        List<ObjectNode> objectsToUpdate = convert(dtos);
        List<JsonObject> sources = getSources(dtos);
        createExternalEventsAndUpdateMainDocuments(objectsToUpdate, parameters, "update", sources);
        return getJsonRepresentations(objectsToUpdate);
    }

    private void addUpdateObjectToMessage(final ObjectNode message,
                                          final ObjectNode objectToUpdate, final boolean isDisabledDestination) {

        // A deep copy lets events be removed for the snapshot without dropping them from
        // objectToUpdate, which is serialized and returned afterwards.
        ObjectNode clone = objectToUpdate.deepCopy();
        clone.remove("events");
        if(!isDisabledDestination) {
            message.set("destination", clone);
        }
    }
}
