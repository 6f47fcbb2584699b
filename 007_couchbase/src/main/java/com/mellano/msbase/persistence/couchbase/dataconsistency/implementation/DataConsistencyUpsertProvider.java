/*
 * Routes data-consistency message building to an update or an insert provider, depending on
 * whether each DTO has a source. Both delegates are built from the same operation fields and
 * action type as this provider. For a batch, the DTOs are split into two lists, each list goes to
 * its own delegate, and the two results are then joined through an index map.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataConsistencyUpsertProvider extends DataConsistencyProvider {
  private DataConsistencyInsertProvider insertProvider;
  private DataConsistencyUpdateProvider updateProvider;


  public DataConsistencyUpsertProvider(
      CouchbaseAsyncOperationFields couchbaseAsyncOperationFields, String actionType) {
    super(couchbaseAsyncOperationFields, actionType);
    insertProvider = new DataConsistencyInsertProvider(couchbaseAsyncOperationFields, actionType);
    updateProvider = new DataConsistencyUpdateProvider(couchbaseAsyncOperationFields, actionType);
  }

  @Override
  protected String addMessageToResource(IBaseCouchbaseDTO dtoToUpdate,
      IDataConsistencyParameters parameters) throws JsonProcessingException {
    // A DTO for which hasSource is true is handled as an update; any other DTO goes the insert
    // route.
    if (hasSource(dtoToUpdate)) {
      return updateProvider.addMessageToResource(dtoToUpdate, parameters);
    }
    return insertProvider.addMessageToResource(dtoToUpdate, parameters);

  }

  @Override
  protected List<String> addMessagesToResources(List<IBaseCouchbaseDTO> dtos,
      IDataConsistencyParameters parameters) throws JsonProcessingException {
    List<Boolean> hasSources = hasSources(dtos);
    int size = dtos.size();
    List<IBaseCouchbaseDTO> inserted = new ArrayList<IBaseCouchbaseDTO>(size);
    List<IBaseCouchbaseDTO> updated = new ArrayList<IBaseCouchbaseDTO>(size);
    // split fills the two empty lists using the per-DTO flags and returns the map that join later
    // uses to combine both result lists with the original dtos.
    Map<String, Integer> indexMap = split(dtos, hasSources, updated, inserted);

    List<String> updatedJsons = updateProvider.addMessagesToResources(updated, parameters);
    List<String> insertedJsons = insertProvider.addMessagesToResources(inserted, parameters);
    List<String> jsons = join(dtos, updatedJsons, insertedJsons, indexMap);

    return jsons;
  }
}
