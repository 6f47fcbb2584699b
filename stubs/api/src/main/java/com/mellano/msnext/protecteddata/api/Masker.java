// Stand-in for the protected-data library's masker (not served by any registry).
package com.mellano.msnext.protecteddata.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Masks the JSON fields listed for the {@link ProtectedData} domain of a class. A class without
 * the annotation, or a domain without fields, is returned unchanged.
 */
public class Masker {

    private static final char MASK_CHARACTER = '*';

    private final ObjectMapper mapper = new ObjectMapper().findAndRegisterModules();

    /**
     * Field names to mask, per domain.
     */
    private final Map<String, Set<String>> fieldsByDomain;

    public Masker(Map<String, Set<String>> fieldsByDomain) {
        this.fieldsByDomain = fieldsByDomain;
    }

    /**
     * Masks the listed fields at any depth of the JSON of an object of the given class.
     */
    public String mask(String json, Class<?> cls) {
        ProtectedData protectedData = cls.getAnnotation(ProtectedData.class);
        Set<String> fields = protectedData == null ? null : fieldsByDomain.get(protectedData.domain());
        if (fields == null || fields.isEmpty()) {
            return json;
        }
        try {
            JsonNode tree = mapper.readTree(json);
            maskFields(tree, fields);
            return mapper.writeValueAsString(tree);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String mask(Object obj) {
        try {
            return mask(mapper.writeValueAsString(obj), obj.getClass());
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every letter and digit of the value's text becomes '*'; null stays null.
     */
    public String maskField(Object value) {
        return value == null ? null : String.valueOf(value).replaceAll("[\\p{L}\\p{N}]", String.valueOf(MASK_CHARACTER));
    }

    private void maskFields(JsonNode node, Set<String> fields) {
        if (node.isObject()) {
            ObjectNode object = (ObjectNode) node;
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                if (fields.contains(name) && value.isValueNode() && !value.isNull()) {
                    object.set(name, TextNode.valueOf(maskField(value.asText())));
                } else {
                    maskFields(value, fields);
                }
            }
        } else if (node.isArray()) {
            for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
                maskFields(it.next(), fields);
            }
        }
    }
}
