// Stand-in for the private-data serializer library's mapper builder (not served by any registry).
package com.mellano.msnextextras.privatedata.serializer;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.AnnotationIntrospector;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotationIntrospectorPair;

import java.text.DateFormat;

/**
 * Fluent builder of a {@link MaskingObjectMapper}. Each call configures the mapper at once.
 */
public final class MaskingObjectMapperBuilder {

    private final MaskingObjectMapper mapper = new MaskingObjectMapper();

    private MaskingObjectMapperBuilder() {
    }

    public static MaskingObjectMapperBuilder newInstance() {
        return new MaskingObjectMapperBuilder();
    }

    public MaskingObjectMapperBuilder withDefaultPropertyInclusion(JsonInclude.Include inclusion) {
        mapper.setDefaultPropertyInclusion(inclusion);
        return this;
    }

    public MaskingObjectMapperBuilder withSerializationFeatureDisabled(SerializationFeature feature) {
        mapper.disable(feature);
        return this;
    }

    public MaskingObjectMapperBuilder withModuleToRegister(Module module) {
        mapper.registerModule(module);
        return this;
    }

    public MaskingObjectMapperBuilder withDateFormat(DateFormat dateFormat) {
        mapper.setDateFormat(dateFormat);
        return this;
    }

    /**
     * Replaces the mapper's introspector.
     */
    public MaskingObjectMapperBuilder withAnnotationIntrospector(AnnotationIntrospector introspector) {
        mapper.setAnnotationIntrospector(introspector);
        return this;
    }

    /**
     * Pairs each introspector after the current one, so the earlier rules keep precedence and
     * the later ones fill what they leave open.
     */
    public MaskingObjectMapperBuilder withAnnotationIntrospectors(AnnotationIntrospector... introspectors) {
        for (AnnotationIntrospector introspector : introspectors) {
            mapper.setAnnotationIntrospector(AnnotationIntrospectorPair.pair(
                    mapper.getSerializationConfig().getAnnotationIntrospector(), introspector));
        }
        return this;
    }

    public MaskingObjectMapper build() {
        return mapper;
    }
}
