/*
 * Jackson serializer for properties annotated with SPI. Each property gets its own copy from
 * createContextual holding the annotation's value, and BaseSerializer.serialize writes the masking
 * factory's output for the key "SPI:<value>" in place of the field.
 */
package com.mellano.msbase.privatedata.logging.serializer;

import com.mellano.msbase.privatedata.annotations.SPI;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

public class SpiSerializer extends BaseSerializer {
    private static final String SPI_PREFIX = "SPI";

    private static final long serialVersionUID = 1L;

    public SpiSerializer() {
        super();
    }

    public SpiSerializer(final String maskedValue) {
        super(maskedValue);
    }

    @Override
    public JsonSerializer<?> createContextual(final SerializerProvider provider, final BeanProperty property) throws JsonMappingException {
        // A new instance is made for each property, so the annotation value is fixed for that
        // property.
        return new SpiSerializer(getMaskedValue(property));
    }

    @Override
    protected String getPrefix() {
        return SPI_PREFIX;
    }

    @Override
    protected String getMaskedValue(final BeanProperty property) {
        // If there is no property or no SPI annotation, the value is empty and the key becomes
        // "SPI:".
        if (property == null) {
            return "";
        }
        final SPI spi = property.getAnnotation(SPI.class);
        if (spi != null) {
            return spi.value();
        }
        return "";
    }

}
