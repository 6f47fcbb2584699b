/*
 * Adds consistency data to partial (sub-document) updates of root documents instead of
 * whole-document writes, so the whole-document methods throw UnsupportedOperationException. It
 * acts only in EXTERNAL mode and only for roots whose deserialization type is a resource DTO. For
 * those it loads the current stored root and creates an external "update" event with that root as
 * source. It then appends mutations to the caller's path and value lists: an eventsRef entry
 * pointing at the event, removal of the embedded events it produced, and matching changes to
 * kafka_headers and securityToken. The caller's lists are changed in place and carry the result.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.async.RootDocInfo;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.json.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class DataConsistencySubdocProvider extends DataConsistencyProvider {

    public DataConsistencySubdocProvider(final CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
            final String actionType) {
        super(couchbaseAsyncOperationFields, actionType);
    }

    @Override
    protected String addMessageToResource(final IBaseCouchbaseDTO dtoToUpdate,
            final IDataConsistencyParameters parameters) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected List<String> addMessagesToResources(final List<IBaseCouchbaseDTO> dtos, 
            final IDataConsistencyParameters parameters) throws JsonProcessingException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addSubDocMutations(final String rootKey, final RootDocInfo rootDocInfo,
            final List<String> insertedPaths, final List<JsonValue> insertedValues,
            final List<String> updatedPaths, final List<JsonValue> updatedValues,
            final List<String> deletedPaths) {

        if (getMode() != DataConsistencyMode.EXTERNAL) {
            return ;
        }

        if (!isResourceDto(rootDocInfo)) {
            return ;
        }

        // The source must exist, because setFromSource reads it directly and Optional.of rejects
        // null.
        JsonObject source = getSource(rootKey);
        // Flags are taken from the stored root before mutations are built, because addMutations
        // chooses insert, update or delete paths from them.
        setFromSource(rootDocInfo, source);
        String id = createExternalEvent(this, "update", Optional.of(source));

        JsonArray eventsRefArray = createEventsRef(id);

        addMutations(rootDocInfo, insertedPaths, insertedValues,
                updatedPaths, updatedValues, deletedPaths, eventsRefArray);
    }


    @Override
    public void addSubDocMutations(final List<String> rootKeys, 
            final Map<String, RootDocInfo> rootDocInfos,
            final Map<String, List<String>> insertedPaths, final Map<String, List<JsonValue>> insertedValues,
            final Map<String, List<String>> updatedPaths, final Map<String, List<JsonValue>> updatedValues,
            final Map<String, List<String>> deletedPaths) {

        if (getMode() != DataConsistencyMode.EXTERNAL) {
            return ;
        }

        // A single key goes through the one-document method, which repeats the mode check and also
        // applies the resource-DTO filter.
        if (rootKeys.size() == 1) {
            String rootKey = rootKeys.get(0);
            addSubDocMutations(rootKey, rootDocInfos.get(rootKey),
                    insertedPaths.get(rootKey), insertedValues.get(rootKey),
                    updatedPaths.get(rootKey), updatedValues.get(rootKey), deletedPaths.get(rootKey));
            return ;
        }

        // Keys whose root is not a resource DTO are dropped here and get no mutations at all;
        // every key in rootKeys needs an entry in rootDocInfos.
        List<String> filteredKeys = rootKeys.stream()
                                            .filter(key -> isResourceDto(rootDocInfos.get(key)))
                                            .collect(Collectors.toList());

        // sources, the ids from createExternalEvents and eventsRefArrays are all read by the same
        // index i as filteredKeys, so they must come back in that order and size.
        List<JsonObject> sources = getSourcesFromKeys(filteredKeys);

        int size = filteredKeys.size();
        for (int i = 0 ; i < size ; i++) {
            String rootKey = filteredKeys.get(i);
            JsonObject source = sources.get(i);
            setFromSource(rootDocInfos.get(rootKey), source);
        }

        List<String> ids = createExternalEvents(this, "update", sources);
        List<JsonArray> eventsRefArrays = ids.stream().map(this::createEventsRef).collect(Collectors.toList());

        for (int i = 0 ; i < size ; i++) {
            String rootKey = filteredKeys.get(i);
            addMutations(rootDocInfos.get(rootKey), insertedPaths.get(rootKey), insertedValues.get(rootKey),
                updatedPaths.get(rootKey), updatedValues.get(rootKey), deletedPaths.get(rootKey),
                eventsRefArrays.get(i));
        }
    }

    @Override
    public boolean isResourceDto(final RootDocInfo rootDocInfo) {
        // StringUtils.hasLength is false for null and for an empty string, so such roots are never
        // resource DTOs.
        String deserializationType = rootDocInfo.getDeserializationType();
        if (StringUtils.hasLength(deserializationType) 
                && isResourceDto(deserializationType)) {
            return true;
        }
        return false;
    }    

    private void setFromSource(final RootDocInfo rootDocInfo, final JsonObject source) {
        rootDocInfo.setHasEventsRef(source.containsKey("eventsRef"));
        rootDocInfo.setHasKafkaHeaders(source.containsKey("kafka_headers"));
        rootDocInfo.setHasSecurityToken(source.containsKey("securityToken"));
        // getArray gives null when there is no events field, which addMutations takes to mean
        // there is nothing to clean up.
        rootDocInfo.setEvents(source.getArray("events"));
    }

    /**
     * The array holds a single reference and is written over the whole eventsRef field, so earlier
     * references are replaced rather than kept.
     */
    private JsonArray createEventsRef(final String id) {
        JsonObject eventRef = JsonObject.create();
        eventRef.put("key", id);
        eventRef.put("date", eventDateTime());
        eventRef.put("action", "update");
        JsonArray eventsRefArray = JsonArray.create();
        eventsRefArray.add(eventRef);
        return eventsRefArray;
    }

    private void addMutations(final RootDocInfo rootDocInfo,
            final List<String> insertedPaths, final List<JsonValue> insertedValues,
            final List<String> updatedPaths, final List<JsonValue> updatedValues,
            final List<String> deletedPaths, final JsonArray eventsRefArray) {

        // A field that already exists is changed through an update path, and an absent one through
        // an insert path; kafka_headers follows the same split.
        if(rootDocInfo.hasEventsRef()) {
            updatedPaths.add("eventsRef");
            updatedValues.add(eventsRefArray);
        } else {
            insertedPaths.add("eventsRef");
            insertedValues.add(eventsRefArray);
        }

        // drop embedded events that are now tracked externally
        JsonArray events = rootDocInfo.getEvents();
        if(events != null) {
            JsonArray newEvents = cleanupEventsArray(events);
            // Example: events [a, b] where only a passes isCbkcEvent gives [b], so events is set
            // to [b] and kafka_headers is written. If both pass, the result is empty, and events
            // plus any present kafka_headers and securityToken are deleted.
            if(newEvents.isEmpty()) {
                deletedPaths.add("events");
                if(rootDocInfo.hasKafkaHeaders()) {
                    deletedPaths.add("kafka_headers");
                }
                if(rootDocInfo.hasSecurityToken()) {
                    deletedPaths.add("securityToken");
                }
            } else {
                updatedPaths.add("events");
                updatedValues.add(newEvents);
                if(rootDocInfo.hasKafkaHeaders()) {
                    updatedPaths.add("kafka_headers");
                    updatedValues.add(JsonObject.from(getHeaders()));
                } else {
                    insertedPaths.add("kafka_headers");
                    insertedValues.add(JsonObject.from(getHeaders()));
                }
            }
        }
    }

    private JsonArray cleanupEventsArray(final JsonArray events) {
        // A new array is built so the events read from rootDocInfo are not altered; the kept
        // events stay in their original order.
        JsonArray newEvents = JsonArray.create();
        int size = events.size();
        for (int i = 0 ; i < size ; i++) {
            JsonObject event = events.getObject(i);
            if (!isCbkcEvent(event)) {
                newEvents.add(event);
            }
        }
        return newEvents;
    }
}
