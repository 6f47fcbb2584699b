package com.mellano.msb.repository.interfaces.dataconsistency;

/**
 * Interface fields are implicitly public static final, so implementing classes can use these names
 * without qualifying them.
 */
public interface DataConsistencyConstants {
    String INSERT = "insert";
    String UPDATE = "update";
    String DELETE = "delete";
    String MESSAGE_LIST_NAME = "events";

    String ITEM_COUNT = "itemCount";

    String CORRUPT_MESSAGE = "corruptMessage";
    String DAMAGED_EVENTS_INDICATOR = "damagedEventsIndicator";

    /**
     * should not be change!!!
     * it refers to the data of the temporary group saved on couchbase
     */
    String DC_EVENTS_PREFIX = "DC-EVENTS::";
    String DC_EVENTS_TYPE = "DC-EVENTS-TMP";

    /**
     * should not be change!!!
     * the list name of the temporary group references to the events
     */
    String EVENT_REF_LIST_NAME = "eventsRef";
}
