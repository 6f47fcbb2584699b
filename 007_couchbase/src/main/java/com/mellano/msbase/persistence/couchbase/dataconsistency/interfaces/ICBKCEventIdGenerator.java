package com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces;

/**
 * The dataConsistencyManager uses 'ICBKCEventIdGenerator' in order to create unique id's for events
 * inserted to couchbase kafka connector bucket
 */
public interface ICBKCEventIdGenerator {

  /**
   * Generates event id for the given event data
   *
   * @param tenantId  The tenant id relevant to the given data.
   * @param eventData The event data.
   * @param timestamp The timestamp attached to the eventData.
   * @return The generated event id or empty string if the generator can't create id for the given
   * parameters.
   */
   String generateEventId(String tenantId, byte[] eventData, long timestamp, long startOffset);
}
