/*
 * Reads a Couchbase document once per publisher and records that read on the document itself, so a
 * later load by the same publisher is refused. The constructor binds the flat property map into a
 * CouchbaseSourceTaskConfig. Every data call then gets the cluster from the shared singleton and
 * picks the collection named in that config. loadDocument checks the publishedEvents array, parses
 * the content and appends a publisher entry, while deleteDocument removes documents without
 * throwing. close releases this client's hold on the shared cluster; a later getCluster call would
 * register the client again and open a new cluster if none remains.
 */
package com.mellano.msbase.persistence.couchbase.cbkc.client;

import com.mellano.msbase.persistence.couchbase.cbkc.DocumentAlreadyPublishedException;
import com.couchbase.client.core.error.subdoc.PathNotFoundException;
import com.couchbase.client.java.Cluster;
import com.couchbase.client.java.Collection;
import com.couchbase.client.java.codec.JacksonJsonSerializer;
import com.couchbase.client.java.json.JsonArray;
import com.couchbase.client.java.json.JsonObject;
import com.couchbase.client.java.kv.GetOptions;
import com.couchbase.client.java.kv.GetResult;
import com.couchbase.client.java.kv.MutateInOptions;
import com.couchbase.client.java.kv.MutateInSpec;
import com.couchbase.connect.kafka.handler.source.SourceHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class CBKCCouchbaseClient implements ICBKCCouchbaseClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(CBKCCouchbaseClient.class);

    /**
     * Name of the environment variable whose value, joined with the handler class name, is hashed
     * into the publisher identifier.
     */
    private static final String MICROSERVICE_NAME = "PLATFORM_MS_NAME";
    private static final String PUBLISHED_EVENT_TIME_FIELD_NAME = "publishedEventTime";
    private static final String PUBLISHED_BY_FIELD_NAME = "publishedBy";
    /**
     * Array field on each document holding one object per publish, each with publishedBy and
     * publishedEventTime.
     */
    private static final String PUBLISHED_EVENTS_FIELD_NAME = "publishedEvents";

    private final CouchbaseSourceTaskConfig config;

    /**
     * Shared by all instances and used as the serializer for the publish mutation; with timestamps
     * disabled, each Instant is written as ISO text rather than a number.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    public CBKCCouchbaseClient(Map<String, String> properties) {
        mapper.registerModule(new JavaTimeModule());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);

        // Maps keys such as "couchbase.bucket" onto the annotated config fields and converts
        // strings to booleans, numbers or char arrays; keys without a matching field are ignored.
        this.config = mapper.convertValue(properties, CouchbaseSourceTaskConfig.class);
    }

    @Override
    public Cluster getCluster() {
        // Each call registers this client's config with the singleton, so the shared cluster
        // counts this client as a user from its first use until close.
        return CBKCCouchbaseClusterSingleton.getInstance(config);
    }

    @Override
    public Collection getCouchbaseCollection() {
        // A value like "inventory.orders" selects scope "inventory" and collection "orders"; text
        // after a second dot is ignored, and a blank value falls back to the bucket's default
        // collection.
        if (StringUtils.hasText(config.getCollections())) {
            String[] collectionArr = config.getCollections().split("\\.");
            return getCluster().bucket(config.getBucket()).scope(collectionArr[0]).collection(collectionArr[1]);
        } else {
            return getCluster().bucket(config.getBucket()).defaultCollection();
        }
    }

    @Override
    public JsonNode loadDocument(String key) {
        // Expiry is fetched so the publish mutation can pass it back and the document keeps its
        // time to live.
        GetResult result = getCouchbaseCollection().get(key, GetOptions.getOptions().withExpiry(true));

        JsonObject content = result.contentAsObject();

        // The refusal comes before parsing and before any write, so a repeated load by the same
        // publisher leaves the document unchanged.
        if (isDocumentAlreadyPublished(content)) {
            throw new DocumentAlreadyPublishedException(String.format("Document with eventRef id '%s' is already published", key));
        }

        JsonNode jsonNode;
        try {
            jsonNode = mapper.readTree(content.toString());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }

        // The publish entry is written only after parsing succeeds; a parse failure throws before
        // the document is marked.
        updatePublishedEventTime(key, result.expiryTime());

        return jsonNode;
    }

    @Override
    public void deleteDocument(String key) {
        // Every failure is caught in this method, so callers never see an exception from a delete.
        try {
            logLifeCycleEvent("Trying to delete the document {}", key);
            getCouchbaseCollection().remove(key);
            logLifeCycleEvent("Successfully deleted the document {}", key);
        } catch (Exception e) {
            try {
                // A failed remove of a document that no longer exists, such as one already removed
                // by another task, is logged as a lifecycle event rather than an error.
                if (!getCouchbaseCollection().exists(key).exists()) {
                    logLifeCycleEvent("The document {} was already deleted", key);
                } else {
                    LOGGER.error("Failed to delete the document " + key, e);
                }
            } catch (Exception ex) {
                LOGGER.error("Failed to check if the document " + key + " exists", ex);
            }
        }
    }

    @Override
    public long getDeleteDelay() {
        return config.getDeleteDelay();
    }

    @Override
    public int getDeleteThreadPoolSize() {
        return config.getDeleteThreadPoolSize();
    }

    @Override
    public void logLifeCycleEvent(String messsage, Object... args) {
        // The couchbase.log.document.lifecycle flag raises these messages from debug to info.
        if (config.isLifeCycleEvents()) {
            LOGGER.info(messsage, args);
        } else {
            LOGGER.debug(messsage, args);
        }
    }

    private void updatePublishedEventTime(String key, Optional<Instant> expiryTime) {
        // Builds a single entry holding this publisher's hash and the current instant.
        List<Map<String, Serializable>> publishDetails = List.of(Map.of(PUBLISHED_BY_FIELD_NAME, (Serializable) buildPublisherIdentifier(),
                PUBLISHED_EVENT_TIME_FIELD_NAME, (Serializable) Instant.now()));

        MutateInOptions mutateInOptions = MutateInOptions.mutateInOptions().serializer(JacksonJsonSerializer.create(mapper));
        // With no expiry on the document, the mutation is sent without one.
        expiryTime.ifPresent(mutateInOptions::expiry);

        try {

            // arrayAppend adds the entry to an existing array; when the field is missing the
            // server reports PathNotFoundException, and the upsert then creates the field as a
            // one-element array.
            getCouchbaseCollection().mutateIn(key, List.of(MutateInSpec.arrayAppend(PUBLISHED_EVENTS_FIELD_NAME, publishDetails)), mutateInOptions);

        } catch (PathNotFoundException e) {

            getCouchbaseCollection().mutateIn(key, List.of(MutateInSpec.upsert(PUBLISHED_EVENTS_FIELD_NAME, publishDetails)), mutateInOptions);

        }

    }

    private String buildPublisherIdentifier() {
        // Keeps stack frames named handle whose class is a SourceHandler and takes the last match,
        // which is the outermost such frame because stack traces list the innermost call first;
        // with no match the class part is empty.
        String resourceHandlerClassName = Arrays.stream(Thread.currentThread().getStackTrace())
                .filter(stackElement -> "handle".equals(stackElement.getMethodName())).map(StackTraceElement::getClassName).map(this::getClass)
                .filter(SourceHandler.class::isAssignableFrom).reduce((r, s) -> s).map(Class::getName).orElse("");

        // For example, with the variable set to "orders" and handler class com.x.H, the input is
        // "orders_com.x.H"; an unset variable is formatted as "null".
        String hashInput = String.format("%s_%s", System.getenv(MICROSERVICE_NAME), resourceHandlerClassName);
        LOGGER.trace("Creating hash for publisher identifier from '{}'", hashInput);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // Signum 1 keeps the 20-byte digest positive; toString(16) drops leading zero digits,
            // so the hex text can be shorter than 40 characters.
            BigInteger no = new BigInteger(1, md.digest(hashInput.getBytes()));
            return no.toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns each frame's class name into a Class so isAssignableFrom can test it; a class that
     * cannot be loaded aborts the lookup with a RuntimeException.
     */
    private Class<?> getClass(String className) {
        try {
            return Class.forName(className);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isDocumentAlreadyPublished(JsonObject refDocObject) {
        if (refDocObject.containsKey(PUBLISHED_EVENTS_FIELD_NAME)) {
            JsonArray refDocObjectArray = refDocObject.getArray(PUBLISHED_EVENTS_FIELD_NAME);

            if (refDocObjectArray.size() > 0) {
                // Only entries written by this same publisher identity count, so entries from
                // other services or handlers do not block a load; the identifier is recomputed for
                // each entry.
                if (StreamSupport.stream(refDocObjectArray.spliterator(), false).map(JsonObject.class::cast)
                        .anyMatch(jsonObject -> jsonObject.getString(PUBLISHED_BY_FIELD_NAME).equals(buildPublisherIdentifier()))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void close() {
        // Removes only this client's registration; the cluster stays open while other clients with
        // the same username and bucket still hold it.
        CBKCCouchbaseClusterSingleton.close(config);
    }
}
