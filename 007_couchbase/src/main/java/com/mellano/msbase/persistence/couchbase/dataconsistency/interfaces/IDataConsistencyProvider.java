package com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces;

import com.mellano.msbase.persistence.couchbase.async.RootDocInfo;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.java.json.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public interface IDataConsistencyProvider {

  /**
   * Shorthand with all three flags set to true: include dependent resources, inject the life cycle
   * payload and inspect changes.
   */
  default String transformResourceDto(IBaseCouchbaseDTO dto) throws JsonProcessingException {
    return transformResourceDto(dto, true, true, true);
  }

  /**
   * Transforms the 'IBaseCouchbaseDTO' RESOURCE MESSAGEs DTOs into CBKCEvent Documents (inserted
   * into the couchbase kafka connector bucket) Of course any service that uses Data Consistency
   * library should implement its own transform resource dto function.
   *
   * @param dto The input dto to transform to resource dto
   * @return Json string of serialized resource dto
   */
  @Deprecated(since = "6.11.0", forRemoval = true)
  String transformResourceDto(IBaseCouchbaseDTO dto, boolean includeDependentResources,
      boolean injectLifeCycleEventPayload, boolean inspectChanges) throws JsonProcessingException;

  /**
   * Transforms the 'IBaseCouchbaseDTO' RESOURCE MESSAGEs DTOs into CBKCEvent Documents (inserted
   * into the couchbase kafka connector bucket)
   *
   * @param dtos the input dtos list to transform
   * @return List of strings, each one of them is a serialized resource dto
   */
  default List<String> transformResourceDtos(List<IBaseCouchbaseDTO> dtos)
      throws JsonProcessingException {
    // A lambda cannot throw a checked exception, so a JsonProcessingException surfaces as
    // IllegalArgumentException despite the throws clause. The first failing DTO aborts the whole
    // list.
    return dtos.stream().map(d -> {
      try {
        return transformResourceDto(d);
      } catch (JsonProcessingException e) {
        throw new IllegalArgumentException(e);
      }
    }).collect(Collectors.toList());
  }

  /**
   * Unsupported unless overridden. The batch overload calls this once per key, so it fails the
   * same way without an override.
   */
  default void addSubDocMutations(String rootKey, RootDocInfo rootDocInfo,
      List<String> insertedPaths, List<JsonValue> insertValues,
      List<String> updatedPaths, List<JsonValue> updateValues,
      List<String> deletedPaths) {
    throw new UnsupportedOperationException();
  }

  default void addSubDocMutations(List<String> rootKeys, Map<String, RootDocInfo> rootDocInfos,
      Map<String, List<String>> insertedPaths,
      Map<String, List<JsonValue>> insertValues,
      Map<String, List<String>> updatedPaths,
      Map<String, List<JsonValue>> updateValues,
      Map<String, List<String>> deletedPaths) {
    // A key missing from any of the maps passes null for that argument.
    rootKeys.forEach(key -> addSubDocMutations(key, rootDocInfos.get(key),
        insertedPaths.get(key),
        insertValues.get(key),
        updatedPaths.get(key),
        updateValues.get(key),
        deletedPaths.get(key)));
  }

  /**
   * By default no root document counts as a resource DTO.
   */
  default boolean isResourceDto(RootDocInfo rootDocInfo) {
    return false;
  }

}
