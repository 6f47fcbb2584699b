package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyBaseProvider;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Default Data Consistency Provider base implementation, provides base Dto
 * transformation to String.
 *
 */
public class DataConsistencyBaseProvider implements IDataConsistencyBaseProvider {

	/**
	 * Its configuration fixes the JSON shape written to Couchbase.
	 */
	private ObjectMapper objectMapper;

	public DataConsistencyBaseProvider(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	/**
	 * Transforms the base Dto (IBaseCouchbaseDTO) into String that can be stored in
	 * Couchbase
	 * 
	 * @param dto base DTO
	 * @return String transformed DTO
	 * @throws JsonProcessingException
	 */

	@Override
	public String transformBaseDto(IBaseCouchbaseDTO dto) throws JsonProcessingException {
		// Serialization failure surfaces as JsonProcessingException; a null dto is written as the
		// text "null".
		return objectMapper.writeValueAsString(dto);
	}
}
