/*
 * Reads, deletes and groups stored resource events. Each read and delete comes in one form without
 * and one form with an explicit IProvider.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

import com.mellano.msbase.repository.interfaces.IProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IDataConsistencyEventsProvider {
    List<? extends IResourceMessageDTO> getEventsByKey(Collection<String> keys);

    List<? extends IResourceMessageDTO> getEventsByKey(Collection<String> documentKey, IProvider provider);

    void deleteEventsByKey(List<? extends IResourceMessageDTO> list);

    void deleteEventsByKey(List<? extends IResourceMessageDTO> list, IProvider provider);

    List<? extends IResourceMessageDTO> getAllEvents();

    List<? extends IResourceMessageDTO> getAllEvents(IProvider provider, int limit);

    /**
     * Takes a flat list of events and returns it grouped under string keys; how the keys are
     * chosen is left to implementers.
     */
    Map<String, List<IResourceMessageDTO>> aggregateEvents(List<IResourceMessageDTO> allRecords);

}
