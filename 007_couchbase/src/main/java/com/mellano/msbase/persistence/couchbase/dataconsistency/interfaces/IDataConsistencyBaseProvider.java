package com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Transforms the 'BaseCouchbaseDTO' LIFE CYCLE 'inserted/updated/deleted' DTOs into ResourceMessageDTO Of course any service that uses Data Consistency library should extend
 */
@Deprecated(since = "2021-12-30", forRemoval = true)
public interface IDataConsistencyBaseProvider {

  /**
   * Callers must handle JsonProcessingException when the DTO cannot be transformed to its JSON
   * string.
   */
  String transformBaseDto(IBaseCouchbaseDTO dto) throws JsonProcessingException;

}
