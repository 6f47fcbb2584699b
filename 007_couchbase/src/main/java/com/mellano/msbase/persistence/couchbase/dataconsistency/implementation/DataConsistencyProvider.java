/*
 * Turns DTOs into the JSON strings stored in Couchbase and attaches data consistency events to
 * them. Public transform calls check whether the DTO's simple class name has resource settings in
 * the configuration bundle. Matching DTOs go to the subclass's addMessageToResource variants, and
 * other DTOs go to the base provider. For subclasses, the class offers helpers that build embedded
 * event messages, read stored documents and write temporary event documents. Each temporary event
 * document's key is placed in the main document's eventsRef array. The instance also serves as its
 * own IDataConsistencyParameters, taking mode, minimal and removeEvents from the bundle and the
 * token and headers from the security wrapper.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;
import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msb.repository.interfaces.dataconsistency.IResourceManagmentSettings;
import com.mellano.msb.wrapper.IMsbWrapperSecurity;
import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper;
import com.mellano.msbase.persistence.couchbase.async.GetAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.InsertAsyncOperation;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyBaseProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyProvider;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.IResourceEventInfoDTO;
import com.mellano.msbase.persistence.couchbase.repository.dto.KeyCouchbaseDTO;
import com.mellano.msbase.persistence.couchbase.utils.CouchbaseSequentialIdGenerator;
import com.mellano.msbase.repository.key.implementation.SimpleKey;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;
import com.couchbase.client.core.error.DurabilityImpossibleException;
import com.couchbase.client.core.msg.kv.DurabilityLevel;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataConsistencyProvider implements IDataConsistencyProvider, IDataConsistencyParameters {
  /**
   * Lower-case header names kept by getHeaders. Incoming keys are lower-cased before the lookup,
   * so the match ignores case.
   */
  private static final List<String> INCLUDED_HEADERS =
      Arrays.asList("locale", "b3", "x-b3-traceid", "x-b3-spanid", "x-b3-sampled",
          "x-b3-parentspanid", "x-span-name", "x-span-export", "env-id");

  /**
   * How long a lowered durability level is kept before getDurabilityLevel tries MAJORITY again.
   */
  private static final long DURABILITY_CHECK_INTERVAL = TimeUnit.MINUTES.toMillis(5);
  
  protected static final String CBKC_FIELD_NAME = "cbkc";
  
  protected static final String SOURCE_FIELD_NAME = "source";
  protected static final String HEADERS_FIELD_NAME = "headers";
  protected static final String KAFKA_HEADERS_FIELD_NAME = "kafka_headers";
  protected static final String FORWARDED_HEADERS_FIELD_NAME = "forwardedHeaders";
  protected static final String CONTEXT_INFO_FIELD_NAME = "contextInfo";
  protected static final String PUBLISHED_EVENTS_FIELD_NAME = "publishedEvents";
  protected static final String DESTINATION_FIELD_NAME = "destination";
  protected static final String DATE_FIELD_NAME = "date";
  protected static final String ACTION_FIELD_NAME = "action";
  protected static final String DELETED_FIELD_NAME = "deleted";
  protected static final String ID_FIELD_NAME = "id";
  protected static final String KEY_FIELD_NAME = "key";
  protected static final String TYPE_FIELD_NAME = "type";
  
  protected static final String MESSAGE_LIST_NAME = "events";
  private static final String DTO_NOT_FOUND_EXCEPTION = "dto to update is not found: ";
  private static final String MESSAGE_ID = "messageId";
  public static final String DESERIALIZATION_TYPE = "deserializationType";
  protected static final String SECURITY_TOKEN_FIELD_NAME = "securityToken";
  private static final String PREVIOUS_VERSION_KEY = "previousVersionKey";
  private static final String RESOURCE_HEADERS = "resourceHeaders";
  
  protected IDataConsistencyConfigurationBundle configurationBundle;
  protected String actionType;
  protected IDataConsistencyBaseProvider dataConsistencyBaseProvider;
  protected ObjectMapper objectMapper;
  protected IObjectIDGenerator idGenerator;

  private GetAsyncOperation getAsyncOperation;
  private InsertAsyncOperation insertAsyncOperation;
  private IMsbWrapperSecurity msbWrapperSecurity;

  /**
   * Shared by every thread using this instance, hence volatile. It starts at MAJORITY,
   * lowerDurabilityLevel drops it to NONE, and getDurabilityLevel raises it back after the check
   * interval.
   */
  private volatile DurabilityLevel durabilityLevel = DurabilityLevel.MAJORITY;
  /**
   * Wall-clock millis of the last lowering; getDurabilityLevel compares against it only while the
   * level is NONE.
   */
  private volatile long durabilityLevelChecked;

  private final Logger logger = LoggerFactory.getLogger(DataConsistencyProvider.class);
  
  @Deprecated(since = "6.11.0", forRemoval = true)
  protected String addMessageToResource(IBaseCouchbaseDTO dtoToUpdate, String securityToken, Map headers, boolean dataConsistencyDisabled, boolean removeEvents, boolean isDisabledDestination) throws JsonProcessingException {
    return addMessageToResource(dtoToUpdate, new IDataConsistencyParameters() {
      @Override
      public DataConsistencyMode getMode() {
        return dataConsistencyDisabled ? DataConsistencyMode.EMBEDDED : DataConsistencyMode.INTERNAL;
      }

      @Override
      public boolean isMinimal() {
        return isDisabledDestination;
      }

      @Override
      public boolean removeEvents() {
        return removeEvents;
      }

      @Override
      public String getSecurityToken() {
        return securityToken;
      }

      @Override
      public Map<String, Object> getHeaders() {
        return headers;
      }

      @Override
      public Map<String, String> getForwardedHeaders() {
        return DataConsistencyProvider.this.getForwardedHeaders();
      }
    });
  }
  
  protected abstract String addMessageToResource(IBaseCouchbaseDTO dtoToUpdate, IDataConsistencyParameters dataConsistencyParameters) throws JsonProcessingException;
  protected abstract List<String> addMessagesToResources(List<IBaseCouchbaseDTO> dtosToUpdate, IDataConsistencyParameters dataConsistencyParameters) throws JsonProcessingException;

  /**
   * Sets only the mapper, action type, bundle and base provider. The async operations, id
   * generator and security wrapper stay null, so getHeaders, createExternalEvents, generateId and
   * the document reads need them to be set another way.
   */
  public DataConsistencyProvider(ObjectMapper objectMapper, String actionType, IDataConsistencyConfigurationBundle configurationBundle) {
    this.dataConsistencyBaseProvider = new DataConsistencyBaseProvider(objectMapper);
    this.objectMapper = objectMapper;
    this.actionType = actionType;
    this.configurationBundle = configurationBundle;
  }

  /**
   * Builds the whole set of collaborators from the shared operation fields. The insert operation
   * gets the non-cyclic view of those fields, while the get operation and id generator get them as
   * they are.
   */
  public DataConsistencyProvider(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields, String actionType) {
    this.dataConsistencyBaseProvider =
        new DataConsistencyBaseProvider(couchbaseAsyncOperationFields.getMapper());
    this.objectMapper = couchbaseAsyncOperationFields.getMapper();
    this.configurationBundle = couchbaseAsyncOperationFields.getDataConsistencyConfigurationBundle();
    this.actionType = actionType;
    this.getAsyncOperation = new GetAsyncOperation(couchbaseAsyncOperationFields);
    this.insertAsyncOperation = new InsertAsyncOperation(couchbaseAsyncOperationFields.asNonCyclic());
    this.idGenerator = new CouchbaseSequentialIdGenerator(couchbaseAsyncOperationFields);
    this.msbWrapperSecurity = couchbaseAsyncOperationFields.getMsbWrapperSecurity();
  }

  @Override
  public String transformResourceDto(IBaseCouchbaseDTO dtoToUpdate) throws JsonProcessingException {
    String stringRepresentation = null;
    // resource Dto
    if (isResourceDto(dtoToUpdate)) {
      configureWrapper(dtoToUpdate);
      stringRepresentation = addMessageToResource(dtoToUpdate, this);
    }
    // base dto
    else {
      stringRepresentation = transformBaseResource(dtoToUpdate);
    }
    return stringRepresentation;
  }

  @Override
  public List<String> transformResourceDtos(List<IBaseCouchbaseDTO> objects) throws JsonProcessingException {
    int size = objects.size();
    if (size == 1) {
      return Collections.singletonList(transformResourceDto(objects.get(0)));
    }
    if (configurationBundle.getDataConsistencyMode() != DataConsistencyMode.EXTERNAL) {
      return IDataConsistencyProvider.super.transformResourceDtos(objects);
    }
    if (size == 0) {
      return Collections.emptyList();
    }
    if (!isResourceDto(objects.get(0))) {
      return IDataConsistencyProvider.super.transformResourceDtos(objects);
    }
    return addMessagesToResources(objects, this);
  }
  
  @Override
  @Deprecated(since = "6.11.0", forRemoval = true)
  public String transformResourceDto(IBaseCouchbaseDTO dtoToUpdate, boolean dataConsistencyDisabled, boolean removeEvents, boolean isDisabledDestination) throws JsonProcessingException {
    String stringRepresentation = null;
    // resource Dto
    if (isResourceDto(dtoToUpdate)) {
      configureWrapper(dtoToUpdate);
      stringRepresentation = addMessageToResource(dtoToUpdate, getSecurityToken(), getHeaders(),
              dataConsistencyDisabled, removeEvents, isDisabledDestination);
    }
    // base dto
    else {
      stringRepresentation = transformBaseResource(dtoToUpdate);
    }
    return stringRepresentation;
  }

  @Override
  public DataConsistencyMode getMode() {
    return configurationBundle.getDataConsistencyMode();
  }

  @Override
  public boolean isMinimal() {
    return configurationBundle.isMinimal();
  }

  @Override
  public boolean removeEvents() {
    return configurationBundle.removeEvents();
  }

  protected void createExternalEventAndUpdateMainDocument(ObjectNode dtoToUpdate, IDataConsistencyParameters dataConsistencyParameters, String action, Optional<JsonObject> source) {
    createExternalEventAndUpdateMainDocument(dtoToUpdate, dataConsistencyParameters, action, source, false);
  }

  /**
   * The events array is read from the source before createExternalEvent runs, because that call
   * strips the events key from the same source object. The stored event then carries the cleaned
   * source, while the main document keeps the old non-cbkc events.
   */
  protected void createExternalEventAndUpdateMainDocument(ObjectNode dtoToUpdate, IDataConsistencyParameters dataConsistencyParameters, String action, Optional<JsonObject> source, boolean deleted) {
    JsonArray events = null;
    if (source.isPresent()) {
      events = source.get().getArray(MESSAGE_LIST_NAME);
    }
    String id = createExternalEvent(dataConsistencyParameters, action, source, deleted);
    updateMainDocument(dtoToUpdate, events, id, action, dataConsistencyParameters);
  }

  protected void createExternalEventsAndUpdateMainDocuments(List<ObjectNode> objectsToUpdate, IDataConsistencyParameters dataConsistencyParameters, String action, List<JsonObject> sources) {
    createExternalEventsAndUpdateMainDocuments(objectsToUpdate, dataConsistencyParameters, action, sources, false);
  }

  /**
   * Batch form of the method above, with the same read-before-cleanup order. Lists are matched by
   * index, so objectsToUpdate and sources must line up. A null source gives a null events entry,
   * which cleanup treats as having no embedded events.
   */
  protected void createExternalEventsAndUpdateMainDocuments(List<ObjectNode> objectsToUpdate, IDataConsistencyParameters dataConsistencyParameters, String action, List<JsonObject> sources, boolean deleted) {
    List<JsonArray> events = sources.stream().map(src -> src != null ? src.getArray(MESSAGE_LIST_NAME) : null).collect(Collectors.toList());
    List<String> ids = createExternalEvents(dataConsistencyParameters, action, sources, deleted);
    for (int i = 0, size = ids.size(); i < size; i++) {
      updateMainDocument(objectsToUpdate.get(i), events.get(i), ids.get(i), action, dataConsistencyParameters);
    }
  }
  
  protected String createExternalEvent(IDataConsistencyParameters dataConsistencyParameters, String action, Optional<JsonObject> source) {
    return createExternalEvent(dataConsistencyParameters, action, source, false);
  }

  protected String createExternalEvent(IDataConsistencyParameters dataConsistencyParameters, String action, Optional<JsonObject> source, boolean deleted) {
    // A missing source becomes a one-element list holding null, so the batch method still creates
    // one event document, just without a source field.
    List<JsonObject> sources = source.isPresent() ? Collections.singletonList(source.get()) : Collections.singletonList(null);
    return createExternalEvents(dataConsistencyParameters, action, sources, deleted).get(0);
  }

  protected List<String> createExternalEvents(IDataConsistencyParameters dataConsistencyParameters, String action, List<JsonObject> sources) {
    return createExternalEvents(dataConsistencyParameters, action, sources, false);
  }

  /**
   * Builds one temporary event document per source with key "DC-EVENTS::" plus a random UUID. Each
   * one has type DC-EVENTS-TMP, the forwarded headers and context headers (an empty map when
   * null), and an empty publishedEvents list. All are inserted in one batch with the bundle's
   * temp-document expiry. Returned ids follow the order of sources.
   */
  protected List<String> createExternalEvents(IDataConsistencyParameters dataConsistencyParameters, String action, List<JsonObject> sources, boolean deleted) {
    int size1 = sources.size();
    List<JsonObject> objs = new ArrayList<>(size1);
    List<String> ids = new ArrayList<>(size1);
    for (int i = 0; i < size1; i++) {
      JsonObject obj = JsonObject.create();
      objs.add(obj);
      
      String id = new StringBuilder()
          .append("DC-EVENTS")
          .append("::")
          .append(UUID.randomUUID().toString())
          .toString();
      ids.add(id);

      obj.put(ID_FIELD_NAME, id);
      obj.put(TYPE_FIELD_NAME, "DC-EVENTS-TMP");
      obj.put(FORWARDED_HEADERS_FIELD_NAME, safeMap(dataConsistencyParameters.getForwardedHeaders()));
      obj.put(CONTEXT_INFO_FIELD_NAME, safeMap(dataConsistencyParameters.getHeaders()));
      obj.put(PUBLISHED_EVENTS_FIELD_NAME, List.of());
      JsonObject source = sources.get(i);
      // Cleanup mutates the caller's JsonObject in place before it is embedded, so callers must
      // read its events first.
      if (source != null) {
        cleanup(source);
        obj.put(SOURCE_FIELD_NAME, source);
      }
      if (deleted) {
        obj.put(DELETED_FIELD_NAME, true);
      }
    }

    ExecuteWrapper executeWrapper = new ExecuteWrapper();
    executeWrapper.setDurabilityLevel(getDurabilityLevel());
    executeWrapper.setExpiry(configurationBundle.getTempDocumentsExpiration());
    try {
      insertAsyncOperation.executeBatch(objs, executeWrapper);
    } catch (Exception e) {
      if (causedBy(e, DurabilityImpossibleException.class)) {
        lowerDurabilityLevel();
        return createExternalEvents(dataConsistencyParameters, action, sources, deleted);
      }
      logger.error("Failed to create a temporary data consistency event object");
      logger.error("Failure cause:", e);
      throw new CouchbaseAggregateException(e);
    }
    return ids;
  }

  /**
   * Replaces any existing eventsRef with a single-element array. That entry points at the event
   * document just written, with its key, a UTC epoch-second date and the action.
   */
  private void updateMainDocument(ObjectNode dtoToUpdate, JsonArray events, String key, String action, IDataConsistencyParameters dataConsistencyParameters) {
    cleanup(dtoToUpdate, events, dataConsistencyParameters);
    ObjectNode eventRef = objectMapper.createObjectNode();
    eventRef.put(KEY_FIELD_NAME, key);
    eventRef.put(DATE_FIELD_NAME, eventDateTime());// UTC timestamp.
    eventRef.put(ACTION_FIELD_NAME, action);
    ArrayNode eventsRefArray = objectMapper.createArrayNode();
    eventsRefArray.add(eventRef);
    dtoToUpdate.set("eventsRef", eventsRefArray);
  }
  
  /**
   * When no non-cbkc events remain, or there was no events array at all, the token and Kafka
   * headers are dropped from the document. Otherwise the filtered events replace the document's
   * events and the current context headers are stored as Kafka headers.
   */
  private void cleanup(ObjectNode dtoToUpdate, JsonArray events, IDataConsistencyParameters dataConsistencyParameters) {
    ArrayNode newEvents = cleanupEvents(events);
    if ((newEvents == null) || newEvents.isEmpty()) {
      dtoToUpdate.remove(SECURITY_TOKEN_FIELD_NAME);
      dtoToUpdate.remove(KAFKA_HEADERS_FIELD_NAME);
    } else {
      dtoToUpdate.set(MESSAGE_LIST_NAME, newEvents);
      setKafkaHeaders(dtoToUpdate, dataConsistencyParameters.getHeaders());
    }
  }

  /**
   * Returns null for a null input, so callers can tell "no array" from "empty array". Each event
   * that is not a cbkc event is copied from the Couchbase JSON type to a Jackson node by reparsing
   * its string form.
   */
  protected ArrayNode cleanupEvents(JsonArray events) {
    if (events == null) {
      return null;
    }
    ArrayNode newEvents = objectMapper.createArrayNode();
    for (int i = 0, size = events.size(); i < size; i++) {
      JsonObject event = events.getObject(i);
      if (!isCbkcEvent(event)) {
        try {
          JsonNode eventObject = objectMapper.readTree(event.toString());
          newEvents.add(eventObject);
        } catch (IOException e) {
          throw new IllegalArgumentException(e);
        }
      }
    }

    return newEvents;
  }

  /**
   * Only the exact string "true" marks an event as cbkc, which is what createMessage writes for
   * disabled messages.
   */
  protected boolean isCbkcEvent(JsonObject event) {
    String cbkc = event.getString(CBKC_FIELD_NAME);
    return "true".equals(cbkc);
  }

  @Override
  public String getSecurityToken() {
    return msbWrapperSecurity.getSecurityToken();
  }

  @Override
  public Map<String, Object> getHeaders() {
    Map<String, Object> headers = ConvertHeaders(msbWrapperSecurity.getHeaders());
    return headers.entrySet().stream().filter(
      map -> {
        String temp = map.getKey();
        
        return INCLUDED_HEADERS.contains(temp.toLowerCase());
    }).collect(Collectors.toMap(map -> map.getKey(), map -> map.getValue()));
  }

  @Override
  public Map<String, String> getForwardedHeaders() {
    return msbWrapperSecurity.getForwardedHeaders();
  }

  /**
   * Maps known tracing and locale headers to one fixed casing, for example "x-b3-traceid" to
   * "X-B3-TraceId" and "env-id" to "Env-ID". Other names pass through unchanged. Keys that
   * differ only by case collapse into one entry, and the one iterated last wins.
   */
  private Map<String,  Object> ConvertHeaders(Map<String, Object> headers) {
    Map<String, Object> temp = new HashMap<>();
    for(String header : headers.keySet()) {
      switch(header.toLowerCase()){
        case "locale":
            temp.put("Locale", headers.get(header));
            break;
        case "b3":
            temp.put("B3", headers.get(header));
            break;
        case "x-b3-traceid":
            temp.put("X-B3-TraceId", headers.get(header));
            break;
        case "x-b3-spanid":
            temp.put("X-B3-SpanId", headers.get(header));
            break;
        case "x-b3-sampled":
            temp.put("X-B3-Sampled", headers.get(header));
            break;
        case "x-b3-parentspanid":
            temp.put("X-B3-ParentSpanId", headers.get(header));
            break;
        case "x-span-name":
            temp.put("X-Span-Name", headers.get(header));
            break;
        case "x-span-export":
            temp.put("X-Span-Export", headers.get(header));
            break;
        case "env-id":
            temp.put("Env-ID", headers.get(header));
            break;
        default:
            temp.put(header, headers.get(header));
            break;
      }
      
    } 
    return temp;
  }

  protected String transformBaseResource(IBaseCouchbaseDTO dtoToUpdate) throws JsonProcessingException {
    return dataConsistencyBaseProvider.transformBaseDto(dtoToUpdate);
  }

  protected boolean isResourceDto(IBaseCouchbaseDTO dto) {
    if (getResourceConfiguration(dto)!=null)
      return true;
    return false;
  }

  /**
   * Accepts either a simple or a fully qualified name by keeping only the part after the last dot.
   * For example, "a.b.OrderDTO" is looked up as "OrderDTO".
   */
  protected boolean isResourceDto(String className) {
    String dtoClassName = className;
    //adding simpleClassName compatibility
    int index = className.lastIndexOf('.');
    if (index > 0)
      dtoClassName = className.substring(index + 1);
    if (getResourceConfiguration(dtoClassName)!=null)
      return true;
    return false;
  }

  /**
   * Lookup uses the runtime simple class name, so a subclass of a configured DTO does not match
   * unless its own name is configured.
   */
  protected IResourceManagmentSettings getResourceConfiguration(IBaseCouchbaseDTO dtoToUpdate) {
    String dtoClassName = dtoToUpdate.getClass().getSimpleName();
    return getResourceConfiguration(dtoClassName);
  }

  private IResourceManagmentSettings getResourceConfiguration(String dtoClassName) {
    if (configurationBundle.getResourceManagmentSettingsMap().containsKey(dtoClassName)) {
      return configurationBundle.getResourceManagmentSettingsMap().get(dtoClassName);
    }
    return null;
  }

  /**
   * Only acts when the mapper wraps root values. The root name comes from the DTO's JsonRootName
   * annotation when present, otherwise from its simple class name.
   */
  protected void configureWrapper(IBaseCouchbaseDTO dtoToUpdate) {
    SerializationConfig config = objectMapper.getSerializationConfig();
    if (config != null) {
      if (config.isEnabled(SerializationFeature.WRAP_ROOT_VALUE)) {
        String rootWrapperName = getRootWrapperName(dtoToUpdate);
        config.withRootName(rootWrapperName);
      }
    }
  }

  protected String getRootWrapperName(IBaseCouchbaseDTO dtoToUpdate) {
    @SuppressWarnings("unchecked")
    Class<? extends IBaseCouchbaseDTO> classType = (Class<? extends IBaseCouchbaseDTO>) dtoToUpdate.getClass();
    if (classType.isAnnotationPresent(JsonRootName.class)) {
      return classType.getAnnotation(JsonRootName.class).value();
    }
    return classType.getSimpleName();
  }

  protected String getJsonRepresentation(ObjectNode convertedDto) throws JsonProcessingException {
    return objectMapper.writeValueAsString(convertedDto);
  }

  /**
   * The checked Jackson exception is wrapped in IllegalArgumentException so it can pass through
   * the stream lambda.
   */
  protected List<String> getJsonRepresentations(List<ObjectNode> convertedDtos) throws JsonProcessingException {
    return convertedDtos.stream().map(dto -> {
      try {
        return getJsonRepresentation(dto);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException(e);
      }
    }).collect(Collectors.toList());
  }

  protected ObjectNode convertDto(IBaseCouchbaseDTO dtoToUpdate, boolean isDisabled) {
    return convertDto(dtoToUpdate, actionType, isDisabled);
  }

  /**
   * When not disabled, the message is built before it is appended to the events array. Its source
   * snapshot therefore holds any earlier events but not the new message. Resource event info
   * fields are removed from the converted document itself by createMessage.
   */
  protected ObjectNode convertDto(IBaseCouchbaseDTO dtoToUpdate, String actionType, boolean isDisabled) {
    ObjectNode convertedDto = convert(dtoToUpdate);
    if (!isDisabled) {
      ObjectNode message = createMessage(convertedDto, actionType, dtoToUpdate.getClass(), false);
  
      ArrayNode events = getOrCreateEvents(convertedDto);
      events.add(message);
    }
    return convertedDto;
  }

  /**
   * Adds deserializationType with the DTO's fully qualified class name so the stored JSON records
   * its concrete type.
   */
  protected ObjectNode convert(IBaseCouchbaseDTO dtoToUpdate) {
    ObjectNode convertedDto = convertObjectToObjectNode(dtoToUpdate);
    setType(dtoToUpdate, convertedDto);
    return convertedDto;
  }

  protected List<ObjectNode> convert(List<IBaseCouchbaseDTO> dtosToUpdate) {
    return dtosToUpdate.stream()
        .map(this::convert)
        .collect(Collectors.toList());
  }

  /**
   * setResourceEventInfoOnMessage runs before the deep copy, so fields it strips from convertedDto
   * are missing from both the snapshot and the caller's node. A disabled message gets cbkc "true"
   * and an empty messageId, which cleanupEvents later filters out. Otherwise a sequence-based id
   * is drawn, one per call.
   */
  protected ObjectNode createMessage(ObjectNode convertedDto, String action, Class<?> dtoClass, boolean isDisabled) {
    ObjectNode message = objectMapper.createObjectNode();

    setResourceEventInfoOnMessage(message,convertedDto, dtoClass);
    ObjectNode clone = convertedDto.deepCopy();

    message.put(TYPE_FIELD_NAME, action);
    message.put(DATE_FIELD_NAME, eventDateTime()); // UTC timestamp.
    if (isDisabled) {
      message.put(CBKC_FIELD_NAME, "true");
      message.put(MESSAGE_ID, "");
    } else {
      message.put(MESSAGE_ID, generateId());
    }
    message.set(SOURCE_FIELD_NAME, clone); // changedDTO
    return message;
  }

  /**
   * Only for DTO classes implementing IResourceEventInfoDTO. The previous version key is dropped,
   * and resourceHeaders move from the document to the message's headers field.
   */
  protected void setResourceEventInfoOnMessage(ObjectNode message, ObjectNode convertedDto, Class<?> dtoClass) {

    if(IResourceEventInfoDTO.class.isAssignableFrom(dtoClass)) {
      convertedDto.remove(PREVIOUS_VERSION_KEY);

      if(convertedDto.has(RESOURCE_HEADERS)) {
        JsonNode headers = convertedDto.remove(RESOURCE_HEADERS);
        message.set(HEADERS_FIELD_NAME,headers);
      }
    }
  }

  /**
   * The id is the string form of a SimpleKey whose entity type is the ResourceMessageDTO simple
   * name. Its sequence is drawn from the id generator under that same name.
   */
  private String generateId() {
    String classType = ResourceMessageDTO.class.getSimpleName();
    SimpleKey key = new SimpleKey();
    key.setEntityType(classType);
    key.setSequence(idGenerator.generateID(classType));
    return key.toString();
  }

  /**
   * An existing events field is cast to ArrayNode, so it must already be an array.
   */
  protected ArrayNode getOrCreateEvents(ObjectNode dtoToUpdate) {
    return dtoToUpdate.has(MESSAGE_LIST_NAME) ?
        (ArrayNode) dtoToUpdate.get(MESSAGE_LIST_NAME) :
        dtoToUpdate.putArray(MESSAGE_LIST_NAME);
  }

  protected ObjectNode convertObjectToObjectNode(Object obj) {
    return objectMapper.convertValue(obj, ObjectNode.class);
  }

  /**
   * The message source is taken from the stored document, converted to the DTO class and back, not
   * from the incoming DTO. The stored events array is placed on objectToUpdate before the message
   * is added. Because it is the same node, the appended message appears there too. With
   * removeEvents, the stored events are cleared first, so only the new message remains.
   */
  protected ObjectNode addMessageToPersistedDto(IBaseCouchbaseDTO dtoToUpdate, ObjectNode objectToUpdate, boolean dataConsistencyDisabled, boolean removeEvents) {
    List<JsonObject> persistedDocs = getJsonDocFromDb(dtoToUpdate);
    IBaseCouchbaseDTO persistedDto = getPersistedDto(persistedDocs, dtoToUpdate.getClass());
    ObjectNode persistedObj = convertObjectToObjectNode(persistedDto);

    // Only the first returned document is used for events; getJsonDocFromDb guarantees it is
    // non-null.
    ArrayNode events = getPersistedEvents(persistedDocs.get(0));
    if (removeEvents) {
      events = events.removeAll();
    }
    objectToUpdate.set(MESSAGE_LIST_NAME, events);
    ObjectNode message = createMessage(persistedObj, actionType, dtoToUpdate.getClass(),dataConsistencyDisabled);
    events.add(message);
    return message;
  }

  /**
   * Seconds since the epoch in UTC, not millis.
   */
  protected long eventDateTime() {
    return ZonedDateTime.now(ZoneOffset.UTC).toEpochSecond();
  }

  private void setType(IBaseCouchbaseDTO dtoToUpdate, ObjectNode convertedDto) {
    convertedDto.put(DESERIALIZATION_TYPE, dtoToUpdate.getClass().getName());
  }

  /**
   * Reparses the Couchbase document as a Jackson tree. When events is missing or not an array, a
   * new empty array is returned that is not attached to any document.
   */
  protected ArrayNode getPersistedEvents(JsonObject document) {
    ObjectNode eventsContainer = null;
    try {
      eventsContainer = (ObjectNode) objectMapper.readTree(document.toString());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    JsonNode events = eventsContainer.get(MESSAGE_LIST_NAME);
    
    return events != null && events.isArray() ? (ArrayNode) events : objectMapper.createArrayNode();
  }

  protected List<JsonObject> getJsonDocFromDb(IBaseCouchbaseDTO dtoToUpdate) {
    // Requires the DTO to be a KeyCouchbaseDTO; any other type fails the cast.
    String key = ((KeyCouchbaseDTO)dtoToUpdate).getKey().toString();
    return getJsonDocFromDb(key);
  }

  protected JsonObject getSource(IBaseCouchbaseDTO dtoToUpdate) {
    return getJsonDocFromDb(dtoToUpdate).get(0);
  }

  protected List<JsonObject> getSources(List<IBaseCouchbaseDTO> dtosToUpdate) {
    List<String> keys = getKeys(dtosToUpdate);
    return getSourcesFromKeys(keys);
  }

  protected List<JsonObject> getSourcesFromKeys(List<String> keys) {
    return getAsyncOperation.executeBatch(keys, new ExecuteWrapper());
  }

  protected JsonObject getSource(String key) {
    return getJsonDocFromDb(key).get(0);
  }

  /**
   * Checks existence by key without loading the document.
   */
  protected boolean hasSource(IBaseCouchbaseDTO dto) {
    String key = getKey(dto);
    return getAsyncOperation.exists(key);
  }

  protected List<Boolean> hasSources(List<IBaseCouchbaseDTO> dtosToUpdate) {
    List<String> keys = getKeys(dtosToUpdate);
    return getAsyncOperation.exists(keys);
  }

  protected String getKey(IBaseCouchbaseDTO dtoToUpdate) {
    return ((KeyCouchbaseDTO)dtoToUpdate).getKey().toString();
  }

  protected List<String> getKeys(List<IBaseCouchbaseDTO> dtosToUpdate) {
    List<String> keys = dtosToUpdate.stream()
        .map(this::getKey)
        .collect(Collectors.toList());
    return keys;
  }

  /**
   * Strips the event bookkeeping fields (eventsRef, events, token, Kafka headers) so the snapshot
   * embedded in an event holds only resource data.
   */
  protected void cleanup(JsonObject source) {
    source.removeKey("eventsRef");
    source.removeKey(MESSAGE_LIST_NAME);
    source.removeKey(SECURITY_TOKEN_FIELD_NAME);
    source.removeKey(KAFKA_HEADERS_FIELD_NAME);
  }

  /**
   * Throws when the batch returns nothing or a null first entry, so callers may index element zero
   * without checks. The result is a new list copied from the batch output.
   */
  protected List<JsonObject> getJsonDocFromDb(String key) {
    List<JsonObject> persistedDocs = getAsyncOperation.executeBatch(Arrays.asList(key), new ExecuteWrapper());
    if (persistedDocs == null || persistedDocs.size() < 1 || persistedDocs.get(0) == null) {
      throw new RuntimeException(DTO_NOT_FOUND_EXCEPTION + key);
    }
    return persistedDocs.stream().collect(Collectors.toList());
  }

  /**
   * Only the first converted DTO is returned, matching the single-key reads above.
   */
  protected IBaseCouchbaseDTO getPersistedDto(List<JsonObject> persistedDoc, Class<? extends IBaseCouchbaseDTO> classType) {
    List<? extends IBaseCouchbaseDTO> persistedDtos = getAsyncOperation.transformJsonToDto(persistedDoc, classType);
    return persistedDtos.get(0);
  }

  protected void setSecurityToken(ObjectNode objectNode, String securityToken) {
    objectNode.put(SECURITY_TOKEN_FIELD_NAME, securityToken);
  }

  protected void setKafkaHeaders(ObjectNode objectNode, Map<String, Object> map) {
    objectNode.set(KAFKA_HEADERS_FIELD_NAME, objectMapper.valueToTree(map));
  }

  /**
   * Splits DTOs by predicate into dtos1 and dtos2 and records, per key, where each one went.
   * Indexes into dtos2 are offset by the full input size so join can tell the lists apart. For
   * example, with keys A, B, C and predicates true, false, true, the map is A→0, B→3 and C→1.
   */
  protected Map<String, Integer> split(List<IBaseCouchbaseDTO> dtos, List<Boolean> predicates, List<IBaseCouchbaseDTO> dtos1, List<IBaseCouchbaseDTO> dtos2) {
    int size = dtos.size();
    Map<String, Integer> indexMap = new HashMap<>(size);
    for (int i = 0; i < size; i++) {
      IBaseCouchbaseDTO dto = dtos.get(i);
      if (predicates.get(i)) {
        indexMap.put(getKey(dto), dtos1.size());
        dtos1.add(dto);
      } else {
        indexMap.put(getKey(dto), size + dtos2.size());
        dtos2.add(dto);
      }
    }
    return indexMap;
  }

  /**
   * Rebuilds the original order from the two JSON lists using the map from split. Continuing the
   * example with size 3, A takes jsonList1[0], B takes jsonList2[3−3=0] and C takes jsonList1[1].
   */
  protected List<String> join(List<IBaseCouchbaseDTO> dtos, List<String> jsonList1, List<String> jsonList2, Map<String, Integer> indexMap) {
    int size = dtos.size();
    List<String> jsons = new ArrayList<>(size);
    for (int i = 0; i < size; i++) {
      IBaseCouchbaseDTO dto = dtos.get(i);
      int index = indexMap.get(getKey(dto));
      String json;
      if (index < size) {
        json = jsonList1.get(index);
      } else {
        json = jsonList2.get(index - size);
      }
      jsons.add(json);
    }
    return jsons;
  }

  public String getActionType() {
    return this.actionType;
  }

  public void setActionType(String actionType) {
    this.actionType = actionType;
  }

  private <K, V> Map<K, V> safeMap(Map<K, V> map) {
    return map != null ? map : Collections.emptyMap();
  }

  /**
   * While the level is NONE and at least five minutes have passed since it was lowered, MAJORITY
   * is restored and stored. For example, if it was lowered at t=0, a call at 4 minutes gets NONE
   * and a call at 5 minutes gets MAJORITY. Two threads may restore it at the same time, which only
   * writes the same value twice.
   */
  private DurabilityLevel getDurabilityLevel() {
    DurabilityLevel level = durabilityLevel;
    if (level == DurabilityLevel.NONE && System.currentTimeMillis() - durabilityLevelChecked >= DURABILITY_CHECK_INTERVAL) {
      level = DurabilityLevel.MAJORITY;
      durabilityLevel = level;
    }
    return level;
  }

  private void lowerDurabilityLevel() {
    logger.warn("Cannot require DurabilityLevel.MAJORITY. Disable replicas if you are running on a single node.");
    durabilityLevel = DurabilityLevel.NONE;
    durabilityLevelChecked = System.currentTimeMillis();
  }

  /**
   * Walks the cause chain from e. The visited set stops the walk if a cause chain loops back on
   * itself, and subclasses of the target class also match.
   */
  private boolean causedBy(Exception e, Class<? extends Throwable> exceptionClass) {
    Set<Throwable> visited = new HashSet<>();
    Throwable current = e;
    while (current != null && visited.add(current)) {
      if (exceptionClass.isAssignableFrom(current.getClass())) {
        return true;
      }
      current = current.getCause();
    }
    return false;
  }

}
