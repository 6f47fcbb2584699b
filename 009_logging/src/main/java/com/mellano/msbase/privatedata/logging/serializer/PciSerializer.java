/*
 * Jackson serializer for properties annotated with PCI. createContextual returns a copy that holds
 * the annotation's value for one property, and BaseSerializer.serialize then writes the masking
 * factory's output for the key "PCI:<value>" instead of the raw field.
 */
package com.mellano.msbase.privatedata.logging.serializer;

import com.mellano.msbase.privatedata.annotations.PCI;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

public class PciSerializer extends BaseSerializer {
    private static final String PCI_PREFIX = "PCI";


    private static final long serialVersionUID = 1L;
    String maskedValue;

    public PciSerializer() {
        super();
    }

    public PciSerializer(final String maskedValue) {
        super(maskedValue);
    }

    @Override
    public JsonSerializer<?> createContextual(final SerializerProvider provider, final BeanProperty property) throws JsonMappingException {
        // A new instance is made for each property, so the annotation value is fixed per property
        // and never shared.
        return new PciSerializer(getMaskedValue(property));
    }

    @Override
    protected String getPrefix() {
        return PCI_PREFIX;
    }

    @Override
    protected String getMaskedValue(final BeanProperty property) {
        // If there is no property or no PCI annotation, the value is empty and the key becomes
        // "PCI:".
        if (property == null) {
            return "";
        }
        final PCI pci = property.getAnnotation(PCI.class);
        if (pci != null) {
            return pci.value();
        }
        return "";
    }

}
