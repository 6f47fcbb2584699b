/*
 * Jackson serializer for properties annotated with PII. createContextual returns a copy that holds
 * that property's annotation value, and the inherited serialize replaces the field with the
 * masking factory's output for the key "PII:<value>".
 */
package com.mellano.msbase.privatedata.logging.serializer;

import com.mellano.msbase.privatedata.annotations.PII;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

public class PiiSerializer extends BaseSerializer {
    private static final String PII_PREFIX = "PII";
    private static final long serialVersionUID = 1L;
    String maskedValue;

    public PiiSerializer() {
        super();
    }

    public PiiSerializer(final String maskedValue) {
        super(maskedValue);
    }

    @Override
    protected String getPrefix() {
        return PII_PREFIX;
    }

    @Override
    public JsonSerializer<?> createContextual(final SerializerProvider provider, final BeanProperty property) throws JsonMappingException {
        // Jackson uses the returned instance, not this one, to write the property, so each
        // property keeps its own masked value.
        return new PiiSerializer(getMaskedValue(property));
    }

    @Override
    protected String getMaskedValue(final BeanProperty property) {
        // If there is no property or no PII annotation, the value is empty and the key becomes
        // "PII:".
        if (property == null) {
            return "";
        }
        final PII pii = property.getAnnotation(PII.class);
        if (pii != null) {
            return pii.value();
        }
        return "";
    }

}
