/*
 * Gives the factory a provider for operation classes it has no exact match for. It hands the
 * mapper and configuration bundle to DataConsistencyProvider and overrides both message-adding
 * hooks, single and list, to throw the same unchecked error.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

/**
 * Fallback Data Consistency provider for operation types that have no typed
 * provider; adding messages to resources always fails.
 *
 */
public class DataConsistencyDefaultProvider extends DataConsistencyProvider {
	private static final String NO_TYPE_ERROR_MESSAGE = "should implement typed operation";

	public DataConsistencyDefaultProvider(ObjectMapper objectMapper,
			IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle) {
		// Passes null as the second superclass argument, since no operation fields reach this
		// provider.
		super(objectMapper, null, dataConsistencyConfigurationBundle);
	}

	/**
	 * Throws no matter what the input is, including null arguments.
	 */
	@Override
	protected String addMessageToResource(IBaseCouchbaseDTO resourceDto, IDataConsistencyParameters dataResourceParams) {
		throw new RuntimeException(NO_TYPE_ERROR_MESSAGE);
	}

	/**
	 * The declared JsonProcessingException is never thrown here. Callers get a RuntimeException
	 * instead, so a catch block for the checked type will not handle it.
	 */
	@Override
	protected List<String> addMessagesToResources(List<IBaseCouchbaseDTO> resourceDtoList,
			IDataConsistencyParameters dataResourceParams) throws JsonProcessingException {
		throw new RuntimeException(NO_TYPE_ERROR_MESSAGE);
	}

}
