/*
 * Keeps two Jackson mappers: a primary mapper for whole documents and a separate one for
 * sub-document values. The constructor gives both ISO-8601 date handling and, if the properties
 * ask for it, omission of empty fields. The primary mapper gets further setup lazily through init
 * on the first getPrimaryMapper call: optional root wrapping, Afterburner, and tolerance of
 * unknown properties. Within this class the sub-document mapper never receives that extra setup.
 * setMapper swaps in a new primary mapper and clears initDone, so the next getPrimaryMapper
 * configures the replacement.
 */
package com.mellano.msbase.persistence.couchbase.json;

import com.mellano.msbase.persistence.couchbase.config.IJsonSerializationProperties;
import com.mellano.msbase.persistence.couchbase.config.JsonSerializationPropertiesBase;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.afterburner.AfterburnerModule;

public class ObjectMapperWrapper {

    /**
     * Not final, because setMapper can replace it.
     */
    private ObjectMapper primaryMapper;

    private final ObjectMapper subDocMapper;

    /* set true when done (reset to false when a new mapper is set),
       means init was already done once, so it is not repeated
     */
    private boolean initDone;

    private IJsonSerializationProperties properties;

    public ObjectMapperWrapper(final IJsonSerializationProperties props) {
        primaryMapper = new ObjectMapper();
  
        subDocMapper = new ObjectMapper();

        initDone = false;
        // A null props falls back to base defaults; configureIgnoreEmptyFields reads properties,
        // so this must be assigned before the calls below.
        if (props != null) {
            properties = props;
        } else {
            properties = new JsonSerializationPropertiesBase();
        }

        initDateSerialization(primaryMapper);
        initDateSerialization(subDocMapper);
        configureIgnoreEmptyFields(primaryMapper);
        configureIgnoreEmptyFields(subDocMapper);
    }

    /**
     * Static so callers can apply the same date setup to their own mappers; dates are written as
     * ISO-8601 strings, not numeric timestamps, and parsed dates keep their own offset.
     */
    public static void initDateSerialization(ObjectMapper mapper) {
        mapper.registerModule(new JavaTimeModule());
        mapper.setDateFormat(new ISO8601DateFormat());
        mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        mapper.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
    }

    private void configureIgnoreEmptyFields(ObjectMapper mapper) {
        // When the property is false the mapper's inclusion setting is left as it is, so empty
        // values are still written.
        if (!properties.shouldIgnoreEmptyFields()) {
            return;
        }
        mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);
    }

    public void init() {
        if (initDone) {
            return;
        }
        // Wrapping and unwrapping are switched on together so that documents written with a root
        // name can be read back the same way.
        if (properties.shouldWrapEntity()) {
            primaryMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
            primaryMapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
        }
        primaryMapper.registerModule(new AfterburnerModule());
        // Repeated here so that a mapper given through setMapper also gets date handling and
        // empty-field inclusion.
        initDateSerialization(primaryMapper);
        configureIgnoreEmptyFields(primaryMapper);
        /*
            the default will be "false" for this flag
        */
        primaryMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        initDone = true;
    }
    
    /**
     *
     *
     * @deprecated (6.12.0) Use {@link #getPrimaryMapper()} instead
     */
    @Deprecated(since = "6.12.0", forRemoval = true)
    public ObjectMapper getMapper() {
        return getPrimaryMapper();
    }

    public ObjectMapper getPrimaryMapper() {
        init();
        return primaryMapper;
    }

    public ObjectMapper getSubDocMapper() {
        return subDocMapper;
    }

    /**
     *
     *
     * @deprecated (6.12.0) Use primary mapper instead
     */
    @Deprecated(since = "6.12.0", forRemoval = true)
    public void setMapper(ObjectMapper mapper) {
        this.primaryMapper = mapper;
        // Forces the next getPrimaryMapper call to run init on the new mapper.
        initDone = false;
    }
    
}
