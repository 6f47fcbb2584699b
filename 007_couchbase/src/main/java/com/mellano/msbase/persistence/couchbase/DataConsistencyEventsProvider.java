/*
 * Serves data-consistency events by passing each call to an injected
 * IDataConsistencyEventsRepository that is bound to the couchbase provider given to the
 * constructor. After injection, initRepository gives the repository that provider's object mapper,
 * the provider itself and its client. Because this runs first, the repository is set up before any
 * other method is used. Overloads that take an IProvider use the default binding when it is null
 * and otherwise cast it to ICouchbaseDTOProvider.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyEventsProvider;
import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyEventsRepository;
import com.mellano.msbase.repository.interfaces.IProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataConsistencyEventsProvider implements IDataConsistencyEventsProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(DataConsistencyEventsProvider.class);

    @Inject
    private IDataConsistencyEventsRepository dataConsistencyEventsRepository;

    /**
     * Supplied through the constructor, unlike the field-injected repository, which is only usable
     * from initRepository onward.
     */
    private ICouchbaseDTOProvider couchbaseDTOProvider;

    public DataConsistencyEventsProvider(final ICouchbaseDTOProvider couchbaseDTOProvider) {
        this.couchbaseDTOProvider = couchbaseDTOProvider;
    }

    @PostConstruct
    public void initRepository() {
        dataConsistencyEventsRepository.setRepositoryBundles(couchbaseDTOProvider.getObjectMapper(),
                        couchbaseDTOProvider, couchbaseDTOProvider.getClient());
    }

    @Override
    public List<? extends IResourceMessageDTO> getEventsByKey(Collection<String> keys) {
        return dataConsistencyEventsRepository.getEventsByKey(keys);
    }

    @Override
    public Map<String, List<IResourceMessageDTO>> aggregateEvents(List<IResourceMessageDTO> failedEvents) {
        return dataConsistencyEventsRepository.aggregateEvents(failedEvents);
    }

    @Override
    public List<? extends IResourceMessageDTO> getEventsByKey(Collection<String> keys, IProvider provider) {
        if (provider == null) {
            return getEventsByKey(keys);
        }
        // A non-null provider that is not an ICouchbaseDTOProvider fails here with
        // ClassCastException.
        return dataConsistencyEventsRepository.getEventsByKey(keys, (ICouchbaseDTOProvider) provider);
    }

    @Override
    public List<? extends IResourceMessageDTO> getAllEvents(){
        return dataConsistencyEventsRepository.getAllEvents();
    }

    @Override
    public List<? extends IResourceMessageDTO> getAllEvents(IProvider provider, int offset) {
        // There is no null branch here; the provider is cast and passed on with the offset
        // unchanged.
        return dataConsistencyEventsRepository.getAllEvents((ICouchbaseDTOProvider)provider, offset);
    }

    @Override
    public void deleteEventsByKey(List<? extends IResourceMessageDTO> events){
        // The raw List cast drops the wildcard type, so the list is passed to deleteEvents as it
        // is.
        dataConsistencyEventsRepository.deleteEvents((List) events);
    }

    @Override
    public void deleteEventsByKey(List<? extends IResourceMessageDTO> events, IProvider provider) {
        LOGGER.info("deleteEventsByKey {}", events.size());
        if(provider == null) {
            deleteEventsByKey(events);
        } else {
            LOGGER.info("deleteEventsByKey {}", events.size());
            dataConsistencyEventsRepository.deleteEvents((List) events, (ICouchbaseDTOProvider) provider);
        }
    }

}
