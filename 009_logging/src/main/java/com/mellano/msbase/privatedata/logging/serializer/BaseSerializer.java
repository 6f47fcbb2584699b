package com.mellano.msbase.privatedata.logging.serializer;

import com.mellano.msbase.privatedata.logging.helpers.SDLMaskingFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Base class for all the serializers of the different types of sensitive data (PII, NPI, PCI & SPI)
 *
 */
public abstract class BaseSerializer extends StdSerializer<Object> implements ContextualSerializer {

	/**
	 * Annotation value of the property being written. It is null in the instance built by the
	 * no-arg constructor.
	 */
	String maskedValue;

	/**
	 * Jackson builds this instance from the class returned by findSerializer, then calls
	 * createContextual once per property.
	 */
	public BaseSerializer() {
		this(null);
	}

	public BaseSerializer(String maskedValue) {
		super(Object.class);
		this.maskedValue = maskedValue;
	}

	@Override
	public void serialize(final Object value, final JsonGenerator gen, final SerializerProvider provider)
			throws IOException, JsonProcessingException {
		// The masking key is the prefix, a colon and the annotation value. For example, NPI with
		// value "ssn" gives "NPI:ssn", and a null value gives "NPI:null". The output is always a
		// JSON string.
		gen.writeString(SDLMaskingFactory.getInstance().get()
				.mask(String.format("%s:%s", getPrefix(), maskedValue), value));
	}

	/**
	 * Get the prefix of the masked data <PII / NPI / PCI / SPI>
	 *
	 * @return Masked Data prefix
	 */
	protected abstract String getPrefix();

	@Override
	public abstract JsonSerializer<?> createContextual(SerializerProvider provider, BeanProperty property)
			throws JsonMappingException ;

	/**
	 * Get the actual masked value. Selected based on type <PII / NPI / PCI / SPI>
	 *
	 * @param property the bean property being serialized
	 * @return masked value
	 */
	protected abstract String getMaskedValue(final BeanProperty property);


}
