/*
 * Jackson serializer for properties annotated with NPI. Jackson calls createContextual to get a
 * copy holding that property's annotation value, and the inherited serialize writes the masking
 * factory's result for the key "NPI:<value>" in place of the field.
 */
package com.mellano.msbase.privatedata.logging.serializer;

import com.mellano.msbase.privatedata.annotations.NPI;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

public class NpiSerializer extends BaseSerializer {
    private static final String NPI_PREFIX = "NPI";

    private static final long serialVersionUID = 1L;

    public NpiSerializer() {
        super();
    }

    public NpiSerializer(final String maskedValue) {
        super(maskedValue);
    }

    @Override
    public JsonSerializer<?> createContextual(final SerializerProvider provider, final BeanProperty property) throws JsonMappingException {
        // Jackson calls this per property, and the returned instance does the serializing, so each
        // property keeps its own annotation value.
        return new NpiSerializer(getMaskedValue(property));
    }

    @Override
    protected String getPrefix() {
        return NPI_PREFIX;
    }

    @Override
    protected String getMaskedValue(final BeanProperty property) {
        // With no property, the value is empty and the masking key becomes "NPI:".
        if (property == null) {
            return "";
        }
        final NPI npi = property.getAnnotation(NPI.class);
        if (npi != null) {
            return npi.value();
        }
        return "";
    }

}
