/*
 * Converts repository DTOs into Couchbase JSON envelope documents and back, and turns provider
 * property strings into SDK durability settings for asynchronous operations. The constructor
 * copies the client, mapper, properties, retry strategy, scope and collection out of a
 * CouchbaseAsyncOperationFields. It creates the data consistency provider only when those fields
 * are not flagged non-cyclic. On writes, a DTO goes through the data consistency provider to a
 * JSON string, and createJsonDocument wraps that string in an envelope with content, id, cas and
 * expiry. On reads, setInfoOnDto copies envelope CAS values back onto DTOs, and the batch
 * transforms gather every per-item failure before throwing one CouchbaseAggregateException.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.CouchbaseClient;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseProviderConfiguration;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseRetryStrategy;
import com.mellano.msbase.persistence.couchbase.dataconsistency.DataConsistencyFactory;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyProvider;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation.CalculatorTTL;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation.KeyPathMapperService;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.ICalculatorTTL;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.IKeyPathMapperService;
import com.mellano.msbase.persistence.couchbase.utils.DBLoggingConfiguration;
import com.mellano.msbase.persistence.couchbase.utils.ScopeUtils;
import com.couchbase.client.core.msg.kv.DurabilityLevel;
import com.couchbase.client.core.retry.RetryStrategy;
import com.couchbase.client.java.AsyncCollection;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.GetResult;
import com.couchbase.client.java.kv.MutationResult;
import com.couchbase.client.java.kv.PersistTo;
import com.couchbase.client.java.kv.ReplicateTo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CouchbaseAsyncOperationBase {
    /**
     * Static, so one value is shared by every instance in the JVM; it is read and written only
     * through the deprecated static accessors below.
     */
    private static boolean classCastExceptionThrown = false;
    protected CouchbaseClient client;
    protected String scope;
    protected String collection;
    protected ICouchbaseRetryStrategy retryStrategy;
    protected ObjectMapper mapper;
    protected ICouchbaseProviderProperties providerProperties;
    protected CouchbaseAsyncOperationFields couchbaseAsyncOperationFields;
    /**
     * These three are package-private. dataConsistencyProvider stays null for instances built from
     * non-cyclic fields, so the methods that delegate to it need fields that are not non-cyclic.
     */
    ICalculatorTTL calculatorTTL;
    IKeyPathMapperService keyPathMapperService;
    IDataConsistencyProvider dataConsistencyProvider;

    private static final Logger LOGGER = LoggerFactory.getLogger(CouchbaseAsyncOperationBase.class);

    //handle descendant cas
    private final LegacyDescendantCasImplementation legacyDescendantCasImplementation = new LegacyDescendantCasImplementation();

    /**
     * Null only when the constructor received null fields; the deprecated transformJsonToDto
     * overloads delegate here.
     */
    private final JsonToDtoTransformer jsonToDtoTransformer;

    protected DBLoggingConfiguration dbLoggingConfiguration;

    /**
     * Couchbase's name for the default scope and collection.
     */
    public static final String CB_DEFAULT = "_default";

    /**
     * With null fields this only logs, and every other field stays null. When the provider
     * configuration is null, scope and collection stay null but are still passed to
     * validateScopeAndCollection. Scope and collection are assigned before validation, so
     * validation sees the configured values.
     */
    public CouchbaseAsyncOperationBase(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
        if (couchbaseAsyncOperationFields != null) {
            CouchbaseProviderConfiguration conf = couchbaseAsyncOperationFields.getCouchbaseProviderConfiguration();
            if (conf != null) {
                collection = conf.getCollection();
                scope = conf.getScope();
            }
            ScopeUtils.validateScopeAndCollection(scope, collection);
            jsonToDtoTransformer = new JsonToDtoTransformer(couchbaseAsyncOperationFields);
            this.couchbaseAsyncOperationFields = couchbaseAsyncOperationFields;
            this.client = couchbaseAsyncOperationFields.getClient();
            this.retryStrategy = couchbaseAsyncOperationFields.getRetryStrategy();
            this.mapper = couchbaseAsyncOperationFields.getMapper();
            this.providerProperties = couchbaseAsyncOperationFields.getProperties();
            this.calculatorTTL = new CalculatorTTL();
            this.keyPathMapperService = new KeyPathMapperService();
            this.dbLoggingConfiguration = couchbaseAsyncOperationFields.getDbLoggingConfiguration();
            if (!couchbaseAsyncOperationFields.isNonCyclic()) {
                // The factory receives the runtime subclass from getClass(), not this base class.
                this.dataConsistencyProvider = DataConsistencyFactory.MANAGER.getInstance(getClass(), couchbaseAsyncOperationFields);
            }
        } else {
            LOGGER.error("CouchbaseAsyncOperationBase created with null configuration!");
            jsonToDtoTransformer = null;
        }
    }

    protected AsyncCollection getAsyncCol(CouchbaseClient client) {
        return ScopeUtils.getAsyncCol(client, scope, collection);
    }

    protected Collection getSyncCol(CouchbaseClient client) {
        return ScopeUtils.getSyncCol(client, scope, collection);
    }


    /**
     * Relies on transformResourceDtos returning a list aligned by index with its input, where a
     * null entry means that DTO is skipped. For example, three DTOs with results [a, null, c]
     * yield two documents. A JsonProcessingException aborts the whole batch and is wrapped without
     * a per-document cause.
     */
    public List<JsonObject> transformDtotoJson(java.util.Collection<? extends IBaseCouchbaseDTO> dtos, boolean requirePathMap) {
        try {
            // Copying into a List fixes an index order, which is needed to pair each DTO with the
            // provider result at the same position.
            List<IBaseCouchbaseDTO> dtoList = dtos.stream().collect(Collectors.toList());
            List<String> jsonRepresentations = dataConsistencyProvider.transformResourceDtos(dtoList);
            int size = dtoList.size();
            List <JsonObject> docs = new ArrayList<>(size);
            for (int i = 0 ; i < size; i++) {
                IBaseCouchbaseDTO dto = dtoList.get(i);
                String jsonRepresentation = jsonRepresentations.get(i);
                if (jsonRepresentation != null) {
                    docs.add(createJsonDocument(dto, jsonRepresentation, requirePathMap));
                }
            } 
            return docs;
        } catch (JsonProcessingException ex) {
            throw new CouchbaseAggregateException(ex);
        }
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    public List<JsonObject> transformDtotoJson(java.util.Collection<? extends IBaseCouchbaseDTO> dtos, boolean requirePathMap, boolean dataConsistencyDisabled, boolean dataConsistencyRemoveEvents, boolean isDisabledDestination) {
        List<JsonObject> docs = new ArrayList<>();
        List <CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        for (IBaseCouchbaseDTO dto : dtos) {
            try {
                transformDtoToJsonAndAdd(docs, dto, requirePathMap, dataConsistencyDisabled, dataConsistencyRemoveEvents, isDisabledDestination);
            } catch (JsonProcessingException e) {
                failures.add(new CouchbaseAggregateException.Cause(dto.getDocumentId(), e));
            }
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        return docs;
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    protected void transformDtoToJsonAndAdd(List<JsonObject> docs, IBaseCouchbaseDTO dto, boolean requirePathMap, boolean dataConsistencyDisabled, boolean dataConsistencyRemoveEvents, boolean isDisabledDestination) throws JsonProcessingException {
        String objStr = getJsonStringFromPojo(dto, dataConsistencyDisabled, dataConsistencyRemoveEvents, isDisabledDestination);
        if (objStr == null) {
            // Dont add at all
            return;
        }
        docs.add(createJsonDocument(dto, objStr, requirePathMap));
    }

    /**
     * The lock value string is parsed as the CAS, and null becomes 0; a non-numeric string makes
     * Long.parseLong throw NumberFormatException. Expiry comes from calculatorTTL. The key path
     * map, when requested, is added before validation, and an invalid id or expiry throws
     * IllegalArgumentException before any envelope exists.
     */
    public JsonObject createJsonDocument (IBaseCouchbaseDTO dto, String objStr, boolean requirePathMap) {
        String lockVal = dto.getOptimisticLockingValue();
        int expiry = calculatorTTL.getExpiration(dto, providerProperties);
        JsonObject json = JsonObject.fromJson(objStr);
        if (requirePathMap) {
            // Root wrapping changes where the DTO fields sit inside the JSON, so the path mapper
            // needs to know whether it is on.
            boolean isRootWrapped = mapper.getSerializationConfig().isEnabled(SerializationFeature.WRAP_ROOT_VALUE);
            keyPathMapperService.addKeyPathMap(dto, json, isRootWrapped);
        }
        validate(dto.getDocumentId(), expiry);
        JsonObject jsonObject = createJsonObject(dto.getDocumentId(), json, lockVal == null ? 0 : Long.parseLong(lockVal), expiry);
        return jsonObject;
    }

    /**
     * The id must be non-empty and at most 250 characters long (length() counts chars). An expiry
     * of 0 passes, and only negative values are rejected.
     */
    private void validate(String id, long expiry) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("The Document ID must not be null or empty.");
        } else if (id.length() > 250) {
            throw new IllegalArgumentException("The Document ID must not be larger than 250 bytes");
        } else if (expiry < 0) {
            throw new IllegalArgumentException("The Document expiry must not be negative.");
        }
    }

    protected String getJsonStringFromPojo(IBaseCouchbaseDTO dto) throws JsonProcessingException {
        return dataConsistencyProvider.transformResourceDto(dto);
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    protected String getJsonStringFromPojo(IBaseCouchbaseDTO dto, boolean dataConsistencyDisabled, boolean removeEvents, boolean isDisabledDestination) throws JsonProcessingException {
        return dataConsistencyProvider.transformResourceDto(dto, dataConsistencyDisabled, removeEvents, isDisabledDestination);
    }


    @Deprecated(since = "June 2022")
    public List<? extends IBaseCouchbaseDTO> transformJsonToDto(java.util.Collection<JsonObject> documents, Class<? extends IBaseCouchbaseDTO> objectType) {
        return jsonToDtoTransformer.transformJsonToDto(documents, objectType);
    }


    @Deprecated(since = "June 2022")
    public List<? extends IBaseCouchbaseDTO> transformJsonToDto(java.util.Collection<JsonObject> documents, java.util.Collection<? extends IBaseCouchbaseDTO> typeObjects) {
        return jsonToDtoTransformer.transformJsonToDto(documents, typeObjects);
    }

    /**
     * Indexes the DTOs by document id and copies each matching document's CAS onto its DTO.
     * Documents with no matching DTO are ignored. Two DTOs with the same id make Collectors.toMap
     * throw IllegalStateException.
     */
    public void setInfoOnDto(java.util.Collection<JsonObject> documents, java.util.Collection<? extends IBaseCouchbaseDTO> dtos) {
        if (dtos == null) {
            return;
        }
        Map<String, ? extends IBaseCouchbaseDTO> dtoMap = dtos.stream().collect(Collectors.toMap(IBaseCouchbaseDTO::getDocumentId, dto -> dto));
        for (JsonObject doc : documents) {
            IBaseCouchbaseDTO dto = dtoMap.get(getDocumentId(doc));
            if (dto != null) {
                setOptimisticLocking(dto, doc);
            }
        }
    }

    /**
     * A CAS of 0 is stored as a null lock value, meaning no lock. Descendant CAS values are then
     * filled in by the legacy implementation.
     */
    private void setOptimisticLocking(IBaseCouchbaseDTO dto, JsonObject document) {
        dto.setOptimisticLockingValue(getCas(document) == 0 ? null : Long.toString(getCas(document)));
        populateDescendantCas(dto);
    }


    /**
     * Maps each JSON object to objectType with the shared mapper, and skips null inputs. Any
     * exception is recorded without a document id, and all failures are thrown together after
     * every object has been tried.
     */
    public List<? extends Object> transformJsonObjToObj(java.util.Collection<JsonObject> jsonObjects, Class<? extends Object> objectType) {
        List<Object> objects = new ArrayList<>();
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        for (JsonObject jsonObject : jsonObjects) {
            try {
                Object object = transformJsonObjToObj(jsonObject, objectType);
                if (object != null) {
                    objects.add(object);
                }
            } catch (java.lang.Exception e) {
                failures.add(new CouchbaseAggregateException.Cause(e));
            }
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        return objects;
    }

    private Object transformJsonObjToObj(JsonObject jsonObject, Class<? extends Object> objectType) throws IOException {
        if (jsonObject == null) {
            return null;
        }
        // Removes the key path map that createJsonDocument may add, when needed for objectType, so
        // that Jackson does not see it as a field.
        keyPathMapperService.removeKeyPathMapIfNecessary(jsonObject, objectType);
        return mapper.readValue(jsonObject.toString(), objectType);
    }


    /**
     * Each key object must hold exactly one field, and that field's string value becomes the key;
     * for example, {"k":"doc::1"} gives "doc::1". Null objects are skipped, and a failure on one
     * object does not stop the rest.
     */
    public List<String> transformKeyJsonObjToKey(java.util.Collection<JsonObject> keyJsonObjects) {
        List<String> keys = new ArrayList<>();
        List<CouchbaseAggregateException.Cause> failures = new ArrayList<>();
        for (JsonObject keyJsonObject : keyJsonObjects) {
            try {
                String key = transformKeyJsonObjToKey(keyJsonObject);

                if (key != null) {

                        keys.add(key);
                    }

            } catch (java.lang.Exception e) {
                failures.add(new CouchbaseAggregateException.Cause(e));
            }
        }
        if (!failures.isEmpty()) {
            throw new CouchbaseAggregateException(failures);
        }
        return keys;
    }

    @Deprecated(since = "June 2022", forRemoval = true)
    public void populateDescendantCas(Object rootObj) {
        this.legacyDescendantCasImplementation.populateAny(rootObj);
    }

    private String transformKeyJsonObjToKey(JsonObject keyJsonObject) {
        if (keyJsonObject == null) {
            return null;
        }
        Map<String, Object> elements = keyJsonObject.toMap();
        // An empty object, or one with two or more fields, is rejected here and ends up as one
        // Cause in the caller's aggregate exception.
        if (elements.size() != 1) {
            throw new IllegalArgumentException("Key JSON Object should contain a single String field as key");
        }
        String elementName = new ArrayList<>(elements.keySet()).get(0);
        return keyJsonObject.getString(elementName);
    }

    /**
     * Delegates to the configured strategy wrapper to get the SDK RetryStrategy.
     */
    protected RetryStrategy getRetryStrategy() {
        return retryStrategy.getRetryStrategy();
    }

    /**
     * "Master" maps to PersistTo.ACTIVE. Any unrecognised string returns null. Because this
     * switches on a String, a null property throws NullPointerException.
     */
    public PersistTo getPersistTo() {
        switch (providerProperties.getPersistFactor()) {
            case "None":
                return PersistTo.NONE;
            case "One":
                return PersistTo.ONE;
            case "Two":
                return PersistTo.TWO;
            case "Three":
                return PersistTo.THREE;
            case "Four":
                return PersistTo.FOUR;
            case "Master":
                return PersistTo.ACTIVE;
        }

        return null;
    }

    /**
     * Accepts "None" through "Three" only; any other string returns null, and a null property
     * throws NullPointerException from the String switch.
     */
    public ReplicateTo getReplicateTo() {
        switch (providerProperties.getReplicationFactor()) {
            case "None":
                return ReplicateTo.NONE;
            case "One":
                return ReplicateTo.ONE;
            case "Two":
                return ReplicateTo.TWO;
            case "Three":
                return ReplicateTo.THREE;
        }

        return null;
    }

    /**
     * An unrecognised durability string maps to NONE, so it also makes this return false.
     */
    public boolean isDurabilityLevel() {
        if(getDurabilityLevel() !=DurabilityLevel.NONE){
            return true;
        }
        return false;
    }

    /**
     * Unlike getPersistTo and getReplicateTo, unknown strings fall back to NONE rather than null.
     */
    public DurabilityLevel getDurabilityLevel() {

            switch (providerProperties.getDurabilityLevel()){
                case "None": {
                    return DurabilityLevel.NONE;
                }
                case "Majority": {
                    return DurabilityLevel.MAJORITY;
                }
                case "MajorityAndPersistToActive": {
                    return DurabilityLevel.MAJORITY_AND_PERSIST_TO_ACTIVE;
                }
                case "PersistToMajority": {
                    return DurabilityLevel.PERSIST_TO_MAJORITY;
                }
            }
        return DurabilityLevel.NONE;
    }

    public String getDocumentId(JsonObject jsonObject) {
        return JsonToDtoTransformer.getDocumentId(jsonObject);
    }


    public long getCas(JsonObject obj) {
       return JsonToDtoTransformer.getCas(obj);
    }

    /**
     * A positive expiry on the wrapper wins; otherwise the envelope's own expiry is used. For
     * example, a wrapper expiry of 0 with an envelope expiry of 3600 gives 3600.
     */
    protected long getExpiryWrapper(ExecuteWrapper executeWrapper, JsonObject jsonObject) {
        return (executeWrapper == null || executeWrapper.getExpiry() <= 0) ? getExpiry(jsonObject) : executeWrapper.getExpiry();
    }

    /**
     * Returns 0 for an empty object or one without an "expiry" key.
     */
    public long getExpiry(JsonObject obj) {
        if (obj.isEmpty() || !obj.containsKey("expiry")) {
            return 0;
        }
        return obj.getLong("expiry");
    }

    @Deprecated(since = "June 2022")
    public static JsonObject getContent(JsonObject jsonObject) {
        return JsonToDtoTransformer.getContent(jsonObject);
    }

    /**
     * Builds the envelope layout that getExpiry reads back through its "expiry" key, with the DTO
     * JSON nested under "content".
     */
    public JsonObject createJsonObject(String documentId, JsonObject jsonObj, long cas, long expiry) {
        return JsonObject.create().put("content", jsonObj).put("id", documentId).put("cas", cas).put("expiry", expiry);
    }

    @Deprecated(since = "6.11.0", forRemoval = true)
    public CompletableFuture<JsonObject> getJsonObjectResult(GetResult getResult) {
        if (getResult == null || getResult.contentAsObject() == null) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.completedFuture(getResult.contentAsObject().put("cas", getResult.cas()));
    }


    @Deprecated(since = "June 2022", forRemoval = true)
    public static boolean isClassCastExceptionThrown() {
        return classCastExceptionThrown;
    }

    @Deprecated(since = "June 2022", forRemoval = true)
    public static void setClassCastExceptionThrown(boolean classCastExceptionThrownParam) {
        classCastExceptionThrown = classCastExceptionThrownParam;
    }

    /**
     * Used after a mutation: it writes the server's new CAS into the same envelope and returns it,
     * so the caller's next optimistic-locking check sees the current value.
     */
    protected Function<MutationResult, JsonObject> casUpdate(JsonObject jsonObject) {
        return mutationResult -> jsonObject.put("cas", mutationResult.cas());
    }

}
