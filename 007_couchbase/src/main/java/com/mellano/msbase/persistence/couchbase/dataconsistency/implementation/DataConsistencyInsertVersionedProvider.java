/*
 * Builds the stored JSON for an inserted DTO that replaces an earlier version, recording the event
 * with action "update" and the earlier persisted document as its source. The earlier document is
 * found by reading the DTO's previous version key and loading it through getJsonDocFromDb; a null
 * key yields no source. EXTERNAL mode creates a separate event. Other modes embed a message in the
 * document's "events" array holding the source and an optional destination. The batch method
 * gathers all previous keys first and resolves them in one getSourcesFromKeys call.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.IResourceEventInfoDTO;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class DataConsistencyInsertVersionedProvider extends DataConsistencyProvider {

    public DataConsistencyInsertVersionedProvider(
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
            JsonObject source = getSource(dto);
            // ofNullable is used because getSource returns null when the previous version key is
            // null or nothing was loaded.
            createExternalEventAndUpdateMainDocument(convertedDto, parameters, "update", 
                Optional.ofNullable(source));
            return getJsonRepresentation(convertedDto);
        } else {
            IBaseCouchbaseDTO previousVersionDTO = getPreviousVersion(dto);
            // The last two booleans map to removeEvents and isDisabledDestination, so isMinimal
            // turns off the destination snapshot.
            return convertDtoToObjectWithEventsVersioned(dto, previousVersionDTO,
                parameters.getSecurityToken(), parameters.getHeaders(), mode == DataConsistencyMode.EMBEDDED,
                parameters.removeEvents(), parameters.isMinimal());
        }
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

    @Override
    protected JsonObject getSource(final IBaseCouchbaseDTO dto) {
        List<JsonObject> persistedDocs = getPrevious(dto);
        if(persistedDocs.isEmpty()) {
            return null;
        }
        // Only the first loaded document is used as the source.
        return persistedDocs.get(0);
    }

    @Override
    protected List<JsonObject> getSources(final List<IBaseCouchbaseDTO> dtos) {
        // The key list matches dtos by position and can hold nulls, which are passed on as they
        // are.
        List<String> previousKeys = getPreviousKeys(dtos);
        return getSourcesFromKeys(previousKeys);
    }

    protected List<JsonObject> getPrevious(final IBaseCouchbaseDTO dto) {
        String previousVersionKey = getPreviousKey(dto);
        // A null key returns an empty list without a database read.
        if(previousVersionKey == null) {
            return Collections.emptyList();
        }
        return getJsonDocFromDb(previousVersionKey);
    }

    protected String getPreviousKey(final IBaseCouchbaseDTO dto) {
        // The cast needs an IResourceEventInfoDTO; DataConsistencyInsertProvider only sends DTOs
        // here that pass that check.
        return ((IResourceEventInfoDTO)dto).getPreviousVersionKey();
    }

    protected List<String> getPreviousKeys(final List<IBaseCouchbaseDTO> dtos) {
        return dtos.stream().map(this::getPreviousKey).collect(Collectors.toList());
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    protected String convertDtoToObjectWithEventsVersioned(final IBaseCouchbaseDTO dto, 
            final IBaseCouchbaseDTO previousVersionDto, final String securityToken, final Map headers,
            final boolean isDisabled, final boolean removeEvents, 
            final boolean isDisabledDestination) throws JsonProcessingException {
        ObjectNode convertedDto = convertDto(dto, "update", isDisabled);

        ObjectNode source = convert(previousVersionDto);

        ArrayNode events = (ArrayNode) convertedDto.get("events");
        // When there is no events array, one is created and attached first, so the later steps can
        // always read from it or add to it.
        if (events == null) {
            events = objectMapper.createArrayNode();
            convertedDto.set("events", events);
        }
        ObjectNode message;
        // With no events yet, a new message is built around the source. Otherwise only the first
        // existing event gets its source replaced, and any further events stay untouched.
        if(events.isEmpty()) {
            message = createMessage(source, 
                                    "update", getClass(), isDisabled);
            events.add(message);
        } else {
            message = (ObjectNode) events.get(0);
            message.set("source",source);
        }
        if(!isDisabledDestination) {
            // The destination is a fresh conversion of the DTO rather than convertedDto, so it
            // does not contain the events array just filled.
            message.set("destination", convert(dto));
        }
        if(isDisabled){
            setSecurityToken(convertedDto, securityToken);
        }

        setKafkaHeaders(convertedDto,headers);

        return getJsonRepresentation(convertedDto);
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    protected IBaseCouchbaseDTO getPreviousVersion(final IBaseCouchbaseDTO dto) {
        List<JsonObject> persistedDocs = getPrevious(dto);
        if(persistedDocs.isEmpty()) {
            return null;
        }
        // The loaded JSON is turned back into an object of the same runtime class as the incoming
        // DTO.
        return getPersistedDto(persistedDocs, dto.getClass());
    }
}
