/*
 * Serializes any object to JSON through one shared, statically built masking mapper, so that
 * fields carrying the PII, NPI, PCI or SPI annotations are written as masked text. Two
 * introspectors are given to the builder: one skips servlet requests and @JsonIgnore members, and
 * the other routes each sensitive annotation to its serializer class. Any failure during writing
 * is logged and turned into an empty string instead of being thrown.
 */
package com.mellano.msbase.privatedata.logging.serializer;

import com.mellano.msbase.privatedata.annotations.NPI;
import com.mellano.msbase.privatedata.annotations.PCI;
import com.mellano.msbase.privatedata.annotations.PII;
import com.mellano.msbase.privatedata.annotations.SPI;
import com.mellano.msnextextras.privatedata.serializer.MaskingObjectMapper;
import com.mellano.msnextextras.privatedata.serializer.MaskingObjectMapperBuilder;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.annotation.Annotation;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectSerializer {

    private static final Logger errLog = LoggerFactory.getLogger(ObjectSerializer.class);

    /**
     * Every exception, checked or runtime, is caught here, so callers never see one; they get ""
     * and the error goes only to the log.
     */
    public static String writeValueAsString(final Object obj) {
        try {
            return maskingObjectMapper.writeValueAsString(obj);
        } catch (Exception e) {
            errLog.error(String.format("Error writeValueAsString : %s", e));
            return "";
        }
    }
    /**
     * No instances: all members are static.
     */
    private ObjectSerializer() {
    }

    /**
     * Built once when the class loads. It omits null and empty values, writes enums with name()
     * rather than toString(), writes dates as ISO-8601 text instead of timestamps, handles
     * java.time types, and does not fail on beans with no properties.
     */
    private static MaskingObjectMapper maskingObjectMapper = MaskingObjectMapperBuilder.newInstance()
            .withDefaultPropertyInclusion(JsonInclude.Include.NON_EMPTY)
            .withSerializationFeatureDisabled(SerializationFeature.WRITE_ENUMS_USING_TO_STRING)
            .withSerializationFeatureDisabled(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .withSerializationFeatureDisabled(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .withModuleToRegister(new JavaTimeModule())
            .withDateFormat(new ISO8601DateFormat())
            .withAnnotationIntrospector(new JsonIgnoreIntrospector())
            .withAnnotationIntrospectors(new MaskSensitiveDataAnnotationIntrospector())
            .build();
    public static class JsonIgnoreIntrospector extends JacksonAnnotationIntrospector {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean hasIgnoreMarker(final AnnotatedMember m) {
            // A member is skipped if its raw declared type is HttpServletRequest or if it carries
            // @JsonIgnore.
            return m.getRawType() ==  HttpServletRequest.class || m.hasAnnotation(JsonIgnore.class);
        }

    }

    public static MaskingObjectMapper getMaskingObjectMapper() {
        return maskingObjectMapper;
    }

    public static class MaskSensitiveDataAnnotationIntrospector extends NopAnnotationIntrospector {
        private static final long serialVersionUID = 1L;
        /**
         * Maps each sensitive-data annotation to the serializer class that masks it.
         */
        private final Map<Class<? extends Annotation>, Class<?>> annotationSerializerMap = new HashMap<>();

        public MaskSensitiveDataAnnotationIntrospector() {
            annotationSerializerMap.put(PII.class, PiiSerializer.class);
            annotationSerializerMap.put(NPI.class, NpiSerializer.class);
            annotationSerializerMap.put(PCI.class, PciSerializer.class);
            annotationSerializerMap.put(SPI.class, SpiSerializer.class);
        }

        @Override
        public Object findSerializer(final Annotated am) {
            // Returning a Class lets Jackson create the serializer and then call its
            // createContextual with the property. HashMap order is not defined, so if a member has
            // more than one of these annotations, insertion order does not decide which one is
            // used.
            final Class<?> serializer = annotationSerializerMap.entrySet().stream().filter(c -> am.getAnnotation(c.getKey()) != null)
                    .map(Map.Entry::getValue)
                    .findFirst()
                    .orElse(null);
            if (serializer != null) {
                return serializer;
            }
            return null;
        }

    }

}
