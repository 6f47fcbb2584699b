package com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces;

import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.CouchbaseClient;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The DataConsistencyEventsRepository uses 'IDataConsistencyEventsRepository' in order to query
 * from the couchbase-kafka-connector' bucket resources which are represented by ResourceMessageDTO
 */
@Deprecated(since = "2021-12-30", forRemoval = true)
public interface IDataConsistencyEventsRepository {

  /**
   * Generates a list of ResourceMessageDTOs based on given parameters.
   *
   * @param events The couchbase id's of events stored in couchbase kafka connector bucket
   * ResourceMessageDTOs for.
   * @return A list of ResourceMessageDTOs built for the given list of the bucketName and the event
   * ids.
   */
  List<IResourceMessageDTO> getEventsByKey(Collection<String> events);

  /**
   * Generates a list of ResourceMessageDTOs based on given parameters. It's used only for test
   * purposes.
   *
   * @param events      The events ids list to generate ResourceMessageDTOs for.
   * @param dtoProvider The IDataConsistencyDTOProvider of the target project.
   * @return A list of ResourceMessageDTOs built for the given list of the bucketName and the event
   * ids.
   */
  List<IResourceMessageDTO> getEventsByKey(Collection<String> events,
      ICouchbaseDTOProvider dtoProvider);

  /**
   * @param objectMapper  jackson Object mapper needed for serialization/deserialization of
   *                      ResourceMessageDTO.
   * @param unitsProvider The IDataConsistencyDTOProvider of the target project.
   * @param client        A connection to a specific couchbase-kafka-connector  used for 'get'
   *                      operations.
   */
  void setRepositoryBundles(ObjectMapper objectMapper, ICouchbaseDTOProvider unitsProvider,
      CouchbaseClient client);

  /**
   * @return A list of ResourceMessageDTOs for all the events in the couchbase kafka connector
   */
  List<IResourceMessageDTO> getAllEvents();

  /**
   * Generates a list of ResourceMessageDTOs based on given parameters. It's used only for test
   * purposes.
   *
   * @param dtoProvider   The IDataConsistencyDTOProvider of the target project.
   * @param cacheLifeTime The query result is kept in memory, and reused for potential subsequent
   *                      getAllEvents if such are called within 'cacheLifeTime' (in ms)
   */
  List<IResourceMessageDTO> getAllEvents(ICouchbaseDTOProvider dtoProvider, int cacheLifeTime);

  /**
   * Deletes the couchbase event documents represented by the list of ResourceMessageDTOs
   *
   * @param resourceMessageDTOs ResourceMessageDTO equivalents of the documents to delete
   */
  void deleteEvents(List<IResourceMessageDTO> resourceMessageDTOs);

  /**
   * Deletes the couchbase event documents represented by the list of ResourceMessageDTOs. It's used
   * only for test purposes.
   *
   * @param resourceMessageDTOs ResourceMessageDTO equivalents of the documents to delete
   * @param dtoProvider         The IDataConsistencyDTOProvider of the target project.
   */
  void deleteEvents(List<IResourceMessageDTO> resourceMessageDTOs,
      ICouchbaseDTOProvider dtoProvider);

  /**
   * Determines which resources were updated recently and groups their consecutive events into a
   * single event message
   */
  Map<String, List<IResourceMessageDTO>> aggregateEvents(List<IResourceMessageDTO> events);
}
