package com.mellano.example.ms.resources;

import com.mellano.example.ms.model.Customer;
import com.mellano.msbase.resource.entitycustomization.CustomizeEntity;

import javax.inject.Inject;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;

/**
 * Maps a posted customer to a new customer entity. The entity customization scripts
 * ({@code customerMapperExtension}, {@code validateCustomerMapperExtension}) complete and validate it.
 */
@Component
public class CustomerMapper {

	@Inject
	private ObjectMapper objectMapper;

	@CustomizeEntity
	public Customer toEntity(Customer source) {
		return objectMapper.convertValue(source, Customer.class);
	}

	/**
	 * {@link #toEntity(Customer)}, with an entity refused by the validation script answered as 400.
	 */
	public Customer map(Customer source) {
		try {
			return toEntity(source);
		} catch (RuntimeException e) {
			if (String.valueOf(e.getMessage()).startsWith("Entity Validation Errors")) {
				throw new ResponseStatusException(HttpStatus.BAD_REQUEST, e.getMessage(), e);
			}
			throw e;
		}
	}
}
