/*
 * Reads pending event messages kept in an "events" array inside Couchbase documents, turns each
 * raw JSON entry into a message DTO, and clears or rewrites those arrays once the events are
 * processed. Reads go through a DTO provider, either by key or by a query for documents that hold
 * events and carry no damaged flag, and then pass through retrieveEvents, deserialise and map. An
 * entry that cannot be mapped becomes a placeholder with message id "corruptMessage", and its
 * document is flagged as damaged. Deletion first drops whole documents for "delete" events, groups
 * the remaining events by document key, and removes each events path under a CAS check. Keys that
 * fail are retried up to the retries count by re-reading them and then either removing the events
 * or replacing the array with only the unseen events. setRepositoryBundles must run first, because
 * every path uses the mapper, provider and client it stores.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.IResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.CouchbaseClient;
import com.mellano.msbase.persistence.couchbase.CouchbaseDTOProvider;
import com.mellano.msbase.persistence.couchbase.ICouchbaseDTOProvider;
import com.mellano.msbase.persistence.couchbase.config.CouchbaseProviderConfiguration;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseProviderProperties;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.IResourceMessageDtoContainer;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.IResourceMessageRawDTO;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ResourceMessageAggregatedException;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ResourceMessageDTO;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ResourceMessageDeleteException;
import com.mellano.msbase.persistence.couchbase.dataconsistency.dto.ResourceMessageDtoContainer;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyEventsRepository;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.implementation.CalculatorTTL;
import com.mellano.msbase.persistence.couchbase.repository.dto.services.interfaces.ICalculatorTTL;
import com.mellano.msbase.persistence.couchbase.utils.ScopeUtils;
import com.mellano.msbase.persistence.couchbase.utils.SharedBackingServicesUtility;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;
import com.couchbase.client.core.error.CasMismatchException;
import com.couchbase.client.core.error.CouchbaseException;
import com.couchbase.client.core.error.subdoc.PathNotFoundException;
import com.couchbase.client.java.kv.MutateInOptions;
import com.couchbase.client.java.kv.MutateInSpec;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Main class implementation for Data Consistency Repository interface.
 */
public class DataConsistencyEventsRepository implements IDataConsistencyEventsRepository {

	private static final Logger LOGGER = LoggerFactory.getLogger(DataConsistencyEventsRepository.class);

	/**
	 * When true, deleteEvent calls mutateIn without options, so neither the CAS check nor the
	 * expiry is sent; setNotSendEvents always sends both.
	 */
	@Value(value = "${dataConsistency.disableCAS:false}")
	private boolean disableCAS;

	/**
	 * Name of the checkNewEvents map entry that holds documents whose events array can be
	 * rewritten with only the events not yet sent.
	 */
	private static final String TO_UPDATE = "toUpdate";
	/**
	 * Name of the checkNewEvents map entry that holds documents with no new events, which can be
	 * cleared again.
	 */
	private static final String TO_DELETE = "toDelete";
	/**
	 * Number of extra passes resolveCasConflictOnDelete may make; it is copied into retriesCounter
	 * each time a first delete pass fails.
	 */
	@Value(value = "${dataConsistency.retries:3}")
	private Integer retries;
	/**
	 * Remaining retry budget, shared by all calls on this instance; it is set only by
	 * setInitialStateToCounter and lowered once per retry pass.
	 */
	private int retriesCounter = 0;

	/**
	 * Maximum number of document ids the get-all query returns; a null value falls back to 10 in
	 * buildGetAllEventsQuery.
	 */
	@Value(value = "${dataConsistency.limit:10}")
	private Integer limit;

	private ObjectMapper objectMapper;

	private ICouchbaseDTOProvider couchbaseDTOProvider;
	private CouchbaseClient couchbaseClient;
	private ICouchbaseProviderProperties providerProperties;
	/**
	 * Derives a document's expiry in seconds from an entity type and the provider properties.
	 */
	private final ICalculatorTTL calculatorTTL = new CalculatorTTL();



	/**
	 * Stores the collaborators used by every other method; the provider properties taken here feed
	 * the TTL calculation.
	 */
	@Override
	public void setRepositoryBundles(
		ObjectMapper objectMapper,
		ICouchbaseDTOProvider couchbaseDTOProvider,
		CouchbaseClient couchbaseClient
	) {
		this.objectMapper = objectMapper;
		this.couchbaseClient = couchbaseClient;
		this.couchbaseDTOProvider = couchbaseDTOProvider;
		this.providerProperties = couchbaseDTOProvider.getProviderProperties();
	}

	@Override
	public List<IResourceMessageDTO> getEventsByKey(Collection<String> keys) {
		return getInnerResourceMessageDTOS(keys, couchbaseDTOProvider);
	}

	@Override
	public List<IResourceMessageDTO> getEventsByKey(Collection<String> keys, ICouchbaseDTOProvider availableCBProvider) {
		return getInnerResourceMessageDTOS(keys, availableCBProvider);
	}

	/**
	 * Loads containers by key, takes scope and collection from the provider's named configuration
	 * or "_default" when there is none, and flattens their events; the provider must be a
	 * CouchbaseDTOProvider instance because it is cast.
	 */
	private List<IResourceMessageDTO> getInnerResourceMessageDTOS(Collection<String> keys, ICouchbaseDTOProvider cbProvider) {
		// The double cast through List<?> is unchecked and relies on the provider returning
		// ResourceMessageDtoContainer instances.
		final List<IResourceMessageDtoContainer> containers = (List<IResourceMessageDtoContainer>) (List<?>) cbProvider.get(keys, ResourceMessageDtoContainer.class);
		CouchbaseProviderConfiguration conf = getProviderConfiguration((CouchbaseDTOProvider)  cbProvider);
		String scope = conf != null ? conf.getScope() : "_default";
		String collection = conf != null ? conf.getCollection() : "_default";
		return retrieveEvents(containers, scope, collection);
	}

	@Override
	public List<IResourceMessageDTO> getAllEvents() {
		return getAllEvents(null, 0);
	}

	/**
	 * A null provider falls back to the stored one; at most limit documents are read per call.
	 */
	@Override
	public List<IResourceMessageDTO> getAllEvents(ICouchbaseDTOProvider availableCBProvider, int offset) {
		if (availableCBProvider == null) {
			availableCBProvider = couchbaseDTOProvider;
		}
		CouchbaseProviderConfiguration conf = getProviderConfiguration((CouchbaseDTOProvider) availableCBProvider);
		String scope = conf != null ? conf.getScope() : "_default";
		String collection = conf != null ? conf.getCollection() : "_default";
		final List<IResourceMessageDtoContainer> containers = (List<IResourceMessageDtoContainer>) (List<?>) availableCBProvider.queryAndGet(buildGetAllEventsQuery(availableCBProvider), ResourceMessageDtoContainer.class);
		return retrieveEvents(containers, scope, collection);
	}

	@Override
	public void deleteEvents(List<IResourceMessageDTO> events) {
		// Passing null lets the helpers use the stored provider and its client.
		final List<IResourceMessageDTO> processedEvents = getEventsForDeleteAndRemoveDtosWithDeleteMessages(events, null);
		aggregateAndDeleteEvents(processedEvents, null);
	}

	@Override
	public void deleteEvents(List<IResourceMessageDTO> events, ICouchbaseDTOProvider availableCBProvider) {
		if (availableCBProvider == null) {
			availableCBProvider = couchbaseDTOProvider;
		}
		final List<IResourceMessageDTO> processedEvents = getEventsForDeleteAndRemoveDtosWithDeleteMessages(events, availableCBProvider);
		aggregateAndDeleteEvents(processedEvents, availableCBProvider);
	}

	/**
	 * Groups events by document key and clears each document; on failure it resets the retry
	 * budget and retries only the keys that failed.
	 */
	private void aggregateAndDeleteEvents(List<IResourceMessageDTO> processedEvents, ICouchbaseDTOProvider availableCBProvider) {
		Map<String, List<IResourceMessageDTO>> aggregatedEvents = aggregateEvents(processedEvents);
		// The client is chosen before the provider is defaulted, so a null provider uses the
		// stored client directly rather than the provider's client.
		CouchbaseClient cbClient = availableCBProvider != null ? availableCBProvider.getClient() : couchbaseClient;
		if (availableCBProvider == null) {
			availableCBProvider = couchbaseDTOProvider;
		}
		CouchbaseProviderConfiguration conf = getProviderConfiguration((CouchbaseDTOProvider) availableCBProvider);
		String scope = conf != null ? conf.getScope() : "_default";
		String collection = conf != null ? conf.getCollection() : "_default";

		try {
			deleteAllEvents(aggregatedEvents, cbClient, scope, collection);
		} catch (ResourceMessageAggregatedException exception) {
			LOGGER.error(new StringBuilder("aggregateAndDeleteEvents ").append(exception.getMessage()).toString(), exception);
			// Resetting here gives every delete call its own full set of retry passes.
			setInitialStateToCounter();
			final Map<String, List<IResourceMessageDTO>> notDeletedEvents = reduceMap(aggregatedEvents, exception.getFailedKeys());
			resolveCasConflictOnDelete(notDeletedEvents, cbClient, scope, collection);
		}
	}

	/**
	 * Keeps only the entries whose key appears in failedKeys; for keys A, B, C and failures [B],
	 * the result holds B alone, and unknown failed keys are ignored.
	 */
	private Map<String, List<IResourceMessageDTO>> reduceMap(Map<String, List<IResourceMessageDTO>> aggregatedEvents, List<String> failedKeys) {
		return aggregatedEvents.keySet().stream()
				.filter(failedKeys::contains)
				.collect(Collectors.toMap(e -> e, aggregatedEvents::get));
	}

	/**
	 * Deletes every document named by a "delete" event's source key, then returns the other events
	 * minus those without a source and those stored in the deleted documents.
	 */
	private List<IResourceMessageDTO> getEventsForDeleteAndRemoveDtosWithDeleteMessages(List<IResourceMessageDTO> events, ICouchbaseDTOProvider availableCBProvider) {
		// For events of type "delete" with source keys K1 and of type "update" with source key K2,
		// K1 is deleted and only the K2 event is returned.
		final List<String> keysForDeleteDtos = getDtosForDelete(events);
		if (availableCBProvider == null) {
			availableCBProvider = couchbaseDTOProvider;
		}
		availableCBProvider.deleteByKey(keysForDeleteDtos);
		return events.stream()
				.filter(e -> e.getSource() != null && !keysForDeleteDtos.contains(e.getSource().getKey().toString()))
				.collect(Collectors.toList());
	}

	/**
	 * Delete events must carry a source with a key; the type match is exact and case-sensitive.
	 */
	private List<String> getDtosForDelete(List<IResourceMessageDTO> events) {
		return events.stream().filter(e -> "delete".equals(e.getType()))
				.map(e -> e.getSource().getKey().toString())
				.collect(Collectors.toList());
	}

	/**
	 * Returns the CAS for a document from its first event, or 0 when there are no events or no
	 * locking value. map fills both locking values from the same container value, so the parsed
	 * string is the container's CAS.
	 */
	private long getOptimisticLocking(List<IResourceMessageDTO> events) {
		if (CollectionUtils.isEmpty(events)) {
			return 0;
		}
		IResourceMessageDTO event = events.get(0);
		// Long.parseLong throws NumberFormatException when the stored value is not numeric.
		return event.getOptimisticLockingValue() == null ? 0L : Long.parseLong(event.getMessageOptimisticLockingValue());
	}

	/**
	 * Groups each event under its destination key when one is present and otherwise under its
	 * source key. For example, an event with destination D1 and source S1 goes under D1, and one
	 * with only source S2 goes under S2.
	 */
	@Override
	public Map<String, List<IResourceMessageDTO>> aggregateEvents(List<IResourceMessageDTO> events) {
		return events.stream().collect(Collectors.groupingBy(this::getContainingDocumentKey));
	}

	private String getContainingDocumentKey(IResourceMessageDTO event) {
		if (event.getDestination() != null && event.getDestination().getKey() != null) {
			return event.getDestination().getKey().toString();
		} else {
			return event.getSource().getKey().toString();
		}
	}

	/**
	 * Prefers destination.key.keyString and falls back to the source; any failure, such as a
	 * missing source key, is logged and yields null.
	 */
	private String getContainingDocumentKeyFromJsonNode(JsonNode jsonDestination, JsonNode jsonSource) {
		try {
			if (jsonDestination != null && jsonDestination.get("key") != null
					&& jsonDestination.get("key").get("keyString") != null) {
				return getKey(jsonDestination);
			} else {
				return getKey(jsonSource);
			}
		} catch (Exception ex) {
			LOGGER.error("error in getContainingDocumentKeyFromJsonNode", ex);
			return null;
		}
	}

	/**
	 * toString on a textual JsonNode returns quoted JSON, so the quotes are stripped; "\"abc\""
	 * becomes abc. Any quotes inside the value are removed as well.
	 */
	private String getKey(JsonNode jsonDestination) {
		return jsonDestination.get("key").get("keyString").toString()
				.replace("\"", "");
	}

	/**
	 * Recursive retry. Each level uses one unit of retriesCounter and stops with a warning at
	 * zero. It re-reads the failed documents, clears those with no new events, rewrites those with
	 * new events, and then recurses on the keys that failed either step.
	 */
	private void resolveCasConflictOnDelete(
			Map<String, List<IResourceMessageDTO>> notDeletedEvents, CouchbaseClient cbClient,
			String scope, String collection) {
		if(retriesCounter < 1) {
			if(LOGGER.isWarnEnabled()) {
				LOGGER.warn("can't delete events from resource for keys: {} ", failedKeysToString(notDeletedEvents));
			}
			return;
		}
		// Lowering the counter before doing any work bounds the recursion depth by the retries
		// value.
		decreaseRetryCounter();

		Map<String, Map<String, List<IResourceMessageDTO>>> aggregatedMap = checkNewEvents(notDeletedEvents);
		final List<String> failedKeys = new ArrayList<>();
		// The delete and update steps are tried separately, so a failure in one does not skip the
		// other; their failed keys are merged.
		try {
			Map<String, List<IResourceMessageDTO>> toDelete = aggregatedMap.get(TO_DELETE);
			if (!CollectionUtils.isEmpty(toDelete)) {
				deleteAllEvents(toDelete, cbClient, scope, collection);
			}
		} catch (ResourceMessageAggregatedException exception) {
			LOGGER.info(exception.getMessage(), exception);
			failedKeys.addAll(exception.getFailedKeys());
		}
		try {
			Map<String, List<IResourceMessageDTO>> toUpdate = aggregatedMap.get(TO_UPDATE);
			if (!CollectionUtils.isEmpty(toUpdate)) {
				updateEvents(toUpdate, cbClient, scope, collection);
			}
		} catch (ResourceMessageAggregatedException exception) {
			LOGGER.info(exception.getMessage(), exception);
			failedKeys.addAll(exception.getFailedKeys());
		}
		if (!failedKeys.isEmpty()) {
			// The next pass is narrowed to the keys that failed again, taken from the map this
			// pass received.
			final Map<String, List<IResourceMessageDTO>> eventsToRetry = reduceMap(notDeletedEvents, failedKeys);
			resolveCasConflictOnDelete(eventsToRetry, cbClient, scope, collection);
		}
	}

	/**
	 * Re-reads each key and compares message ids with the events already sent. With sent ids
	 * {m1,m2} and stored {m1,m2,m3}, the key goes to toUpdate with [m3]; with stored {m1}, it goes
	 * to toDelete with the stored list.
	 */
	private Map<String, Map<String, List<IResourceMessageDTO>>> checkNewEvents(Map<String, List<IResourceMessageDTO>> notDeletedEvents) {
		Map<String, Map<String, List<IResourceMessageDTO>>> aggregatedMap = new HashMap<>();
		final Map<String, List<IResourceMessageDTO>> toDelete = new HashMap<>();
		final Map<String, List<IResourceMessageDTO>> toUpdate = new HashMap<>();
		aggregatedMap.put(TO_DELETE, toDelete);
		aggregatedMap.put(TO_UPDATE, toUpdate);
		// Both sub-maps are always present, so callers can look them up without null checks.
		if (CollectionUtils.isEmpty(notDeletedEvents)) {
			return aggregatedMap;
		}
		notDeletedEvents.keySet().forEach(key -> {
			final List<IResourceMessageDTO> sentEvents = notDeletedEvents.get(key);
			// The fresh read carries the document's current CAS, and this is what lets the retry
			// pass the CAS check.
			final List<IResourceMessageDTO> allEvents = getEventsByKey(Collections.singleton(key));
			final List<IResourceMessageDTO> notSentEvents = getDifference(allEvents, sentEvents);
			if (CollectionUtils.isEmpty(notSentEvents)) {
				// When the document no longer has events, the sent list is used instead, so its
				// older CAS still drives the delete.
				toDelete.put(key, CollectionUtils.isEmpty(allEvents) ? sentEvents : allEvents);
			} else {
				toUpdate.put(key, notSentEvents);
			}
		});
		return aggregatedMap;
	}

	private String failedKeysToString(Map<String, List<IResourceMessageDTO>> notDeletedEvents) {
		if (CollectionUtils.isEmpty(notDeletedEvents)) {
			return "no keys available";
		}
		return notDeletedEvents.keySet().stream()
				.collect(Collectors.joining(","));
	}

	/**
	 * Replaces each document's events array with the events not yet sent, under the CAS of the
	 * fresh read and a recalculated expiry. Every key is tried before the collected failures are
	 * thrown together.
	 */
	private void updateEvents(Map<String, List<IResourceMessageDTO>> toUpdate, CouchbaseClient cbClient, String scope, String collection) {
		final List<String> failedKeys = new ArrayList<>();
		toUpdate.keySet().forEach(key -> {
			final List<IResourceMessageDTO> notSendEvents = toUpdate.get(key);
			final long cas = getOptimisticLocking(notSendEvents);
			try {
				setNotSendEvents(cas, key, notSendEvents, cbClient, scope, collection);
			} catch (ResourceMessageDeleteException e) {
				LOGGER.info(e.getMessage(), e);
				failedKeys.add(e.getFailedEntityId());
			}
		});
		if (!CollectionUtils.isEmpty(failedKeys)) {
			throw new ResourceMessageAggregatedException(failedKeys);
		}
	}

	/**
	 * Returns the stored events whose message id is not among the sent ids; stored duplicates that
	 * share an unsent id are all kept.
	 */
	private List<IResourceMessageDTO> getDifference(List<IResourceMessageDTO> allEvents, List<IResourceMessageDTO> sentEvents) {
		if (CollectionUtils.isEmpty(allEvents)) {
			return Collections.emptyList();
		}
		final Set<String> notSendIds = getNotSendIds(allEvents, sentEvents);
		return allEvents.stream()
				.filter(a -> notSendIds.contains(a.getMessageId()))
				.collect(Collectors.toList());

	}

	/**
	 * Set difference of message ids; it is protected, so subclasses can change how unsent events
	 * are detected.
	 */
	protected Set<String> getNotSendIds(List<IResourceMessageDTO> allEvents, List<IResourceMessageDTO> sentEvents) {
		final Set<String> allIds = getDistinctKeys(allEvents);
		final Set<String> sentIds = getDistinctKeys(sentEvents);
		return allIds.stream().filter(i -> !sentIds.contains(i)).collect(Collectors.toSet());
	}

	private Set<String> getDistinctKeys(List<IResourceMessageDTO> allEvents) {
		return allEvents.stream().map(IResourceMessageDTO::getMessageId).collect(Collectors.toSet());
	}

	/**
	 * Clears each document using the CAS and TTL derived from its own events. Failed keys are
	 * collected, so one CAS conflict does not stop the other documents; the collected keys are
	 * thrown at the end.
	 */
	private void deleteAllEvents(Map<String, List<IResourceMessageDTO>> aggregatedEvents, CouchbaseClient cbClient,
			String scope,
			String collection) {
		final List<String> failedKeys = new ArrayList<>();
		aggregatedEvents.keySet().forEach(key -> {
			final List<IResourceMessageDTO> events = aggregatedEvents.get(key);
			final long cas = getOptimisticLocking(events);
			int expiration = calculateTTLFromResourceMessageDTO(events);
			try {
				deleteEvent(key, cas, cbClient, expiration, events, scope, collection);
			} catch (ResourceMessageDeleteException e) {
				LOGGER.error(e.getMessage(), e);
				failedKeys.add(e.getFailedEntityId());
			}
		});

		if (!CollectionUtils.isEmpty(failedKeys)) {
			throw new ResourceMessageAggregatedException(failedKeys);
		}
	}

	/**
	 * Keeps only the "corruptMessage" placeholders when any exist and otherwise removes the events
	 * path. A CAS mismatch becomes ResourceMessageDeleteException carrying the key. A missing path
	 * means the events are already gone, so it is logged at debug and treated as done; any other
	 * exception is not caught here.
	 */
	private void deleteEvent(String key, long cas, CouchbaseClient client, int expiration, List<IResourceMessageDTO> events, String scope, String collection) {
		if (client == null) {
			client = couchbaseClient;
		}
		try {
			var corruptedEvents = events.stream()
					.filter(g -> 
							g.getMessageId() != null && g.getMessageId().equals("corruptMessage"))
					.collect(Collectors.toList());
			
			// The expiry is given in seconds from the TTL calculation, and the CAS comes from
			// getOptimisticLocking.
			var mutateInOptions = MutateInOptions.mutateInOptions()
					.expiry(Duration.ofSeconds(expiration))
					.cas(cas);
			List<MutateInSpec> mutateInSpecs;
			// corrupted events are kept in the document, everything else is removed
			if(!corruptedEvents.isEmpty()) {
				mutateInSpecs = Collections.singletonList(
						MutateInSpec.replace("events", corruptedEvents)
						);
			}else {
				mutateInSpecs = Collections.singletonList(
						MutateInSpec.remove("events")
						);
			}
			if (disableCAS) {
				ScopeUtils.getSyncCol(client, scope, collection)
						.mutateIn(
								key,
								mutateInSpecs);
			} else {
				ScopeUtils.getSyncCol(client, scope, collection)
						.mutateIn(
								key,
								mutateInSpecs,
								mutateInOptions);
			}

		} catch (CasMismatchException exception) {
			LOGGER.error(exception.getMessage(), exception);
			throw new ResourceMessageDeleteException(key, exception.getMessage());
		} catch (PathNotFoundException pne) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("deleteEvent key:{} error:{}", key, pne.getMessage());
			}
		}
	}

	/**
	 * Rewrites the events array of a document with the events not yet sent. Any
	 * CouchbaseException, including a CAS mismatch, becomes ResourceMessageDeleteException for the
	 * key.
	 */
	private void setNotSendEvents(long cas, String failedKey, List<IResourceMessageDTO> notSendEvents,
			CouchbaseClient client,
			String scope,
			String collection) {
		if (client == null) {
			client = couchbaseClient;
		}
		try {
			int expiration = calculateTTLFromResourceMessageDTO(notSendEvents);
			ScopeUtils.getSyncCol(client, scope, collection)
					.mutateIn(
							failedKey,
							Collections.singletonList(
									MutateInSpec.replace("events", notSendEvents)
							),
							MutateInOptions.mutateInOptions()
									.expiry(Duration.ofSeconds(expiration))
									.cas(cas)
					);
		} catch (CouchbaseException exception) {
			LOGGER.info(exception.getMessage(), exception);
			throw new ResourceMessageDeleteException(failedKey, exception.getMessage());
		}
	}

	/**
	 * Upserts damagedEventsIndicator=true without a CAS; the get-all query skips documents with
	 * this field, so a damaged document is not read again by getAllEvents.
	 */
	private void setEventDamagedIndicator(String failedKey, CouchbaseClient client, String scope, String collection) {
		if (client == null) {
			client = couchbaseClient;
		}
		try {
			ScopeUtils.getSyncCol(client, scope, collection)
					.mutateIn(
							failedKey,
							Collections.singletonList(
									MutateInSpec.upsert("damagedEventsIndicator", true)
							)
					);
		} catch (Exception exception) {
			LOGGER.info(new StringBuilder("Exception ").append(exception.getMessage()).toString(), exception);
			throw new ResourceMessageDeleteException(failedKey, exception.getMessage());
		}
	}

	/**
	 * Expiry comes from the entity type of the first event's source key; it is 0 for a null or
	 * empty list or when the key is not an IKey. The first event must have a source.
	 */
	private int calculateTTLFromResourceMessageDTO(List<IResourceMessageDTO> resourceMessageDTOs) {
		int expiration = 0;
		if (resourceMessageDTOs != null && !resourceMessageDTOs.isEmpty()) {
			Object dtoKey = resourceMessageDTOs.get(0).getSource().getKey();
			if (dtoKey instanceof IKey) {
				String dtoType = ((IKey) dtoKey).getEntityType();
				expiration = calculatorTTL.getExpiration(dtoType, providerProperties);
			}
		}
		return expiration;
	}

	/**
	 * Flattens the events of all containers into one list; a null or empty input gives an empty,
	 * mutable list.
	 */
	private List<IResourceMessageDTO> retrieveEvents(List<IResourceMessageDtoContainer> containers, String scope, String collection) {
		List<IResourceMessageDTO> events = new ArrayList<>();
		if (CollectionUtils.isEmpty(containers)) {
			return events;
		}
		for (IResourceMessageDtoContainer c : containers) {
			deserializeEvents(events, c, scope, collection);
		}
		return events;
	}

	/**
	 * A container whose deserialization class cannot be loaded is skipped with an info log, and
	 * the remaining containers are still read.
	 */
	private void deserializeEvents(List<IResourceMessageDTO> updated, IResourceMessageDtoContainer container, String scope, String collection) {
		try {
			final List<IResourceMessageDTO> events = deserialise(container, scope, collection);
			updated.addAll(events);
		} catch (ClassNotFoundException e) {
			LOGGER.info(e.getMessage(), e);
		}
	}

	/**
	 * Maps the raw entries to the container's declared DTO class only when the prefix header
	 * matches and events exist, and otherwise returns an empty list. Class.forName runs before
	 * that check, so an unknown class name fails even for a container that would be skipped.
	 */
	public List<IResourceMessageDTO> deserialise(IResourceMessageDtoContainer container, String scope, String collection)
			throws ClassNotFoundException {
		String deserializationType = container.getDeserializationType();
		Class<?> classType = Class.forName(deserializationType);
		List<IResourceMessageRawDTO> events = container.getEvents();
		if (SharedBackingServicesUtility.isPrefixHeaderMatching(container) && !CollectionUtils.isEmpty(events)) {
			return events.stream()
					.map(e -> map(classType, e, container, scope, collection))
					.collect(Collectors.toList());
		} else {
			return new ArrayList<>();
		}
	}

	/**
	 * Copies the raw entry into a new message, with both locking values taken from the container's
	 * CAS. If any step throws, the document is flagged as damaged and the partly filled message is
	 * returned with id "corruptMessage", which deleteEvent later keeps in the array.
	 */
	private IResourceMessageDTO map(Class<?> classType, IResourceMessageRawDTO e, IResourceMessageDtoContainer container, String scope, String collection) {
		IResourceMessageDTO msg = new ResourceMessageDTO();
		try {
			msg.setSource(convertJson(e.getSource(), classType));
			msg.setDestination(convertJson(e.getDestination(), classType));
			msg.setDate(e.getDate());
			msg.setType(e.getType());
			msg.setOptimisticLockingValue(container.getOptimisticLockingValue());
			msg.setMessageOptimisticLockingValue(container.getOptimisticLockingValue());
			msg.setMessageId(e.getMessageId());
			msg.setHeaders(e.getHeaders());
			//copy Env-ID from the container's kafka headers
			if (container.getKafkaHeaders() != null && container.getKafkaHeaders().containsKey("Env-ID")) {
				// A headers map is created when the raw entry had none, so Env-ID can always be
				// added.
				if (msg.getHeaders() == null)
					msg.setHeaders(new HashMap<>());
				// The value is stored as its toString form and replaces any Env-ID header the
				// entry already carried.
				msg.getHeaders().put("Env-ID", container.getKafkaHeaders().get("Env-ID").toString());
			}
			return msg;
		} catch (Exception ex) {
			LOGGER.error("map raw dto to resource message dto", ex);
			String failedKey = getContainingDocumentKeyFromJsonNode(e.getDestination(), e.getSource());
			LOGGER.info("map failedKey:{}", failedKey);
			try {
				// The null client selects the stored client; a failure to set the flag is only
				// logged, so reading continues.
				setEventDamagedIndicator(failedKey, null, scope, collection);
			} catch (ResourceMessageDeleteException flagException) {
				LOGGER.info(flagException.getMessage(), flagException);
			}
			msg.setMessageId("corruptMessage");
			return msg;
		}

	}

	/**
	 * A null node maps to null, which leaves a missing destination empty instead of failing the
	 * whole entry.
	 */
	private IBaseDTO convertJson(JsonNode source, Class<?> classType) {
		if (source == null) {
			return null;
		} else {
			return (IBaseDTO) objectMapper.convertValue(source, classType);
		}
	}

	/**
	 * IS VALUED matches fields that are present and not null, so documents with an empty events
	 * field or a damaged flag are not returned.
	 */
	private String buildGetAllEventsQuery(ICouchbaseDTOProvider cbProvider) {
		int checkedLimit = limit == null ? 10 : limit;
		// The keyspace comes from the given provider. With a limit of 10 this builds
		// "SELECT META().id FROM <keyspace> WHERE events IS VALUED AND damagedEventsIndicator IS
		// MISSING LIMIT 10".
		return String.format("SELECT META().id FROM %s WHERE %s IS VALUED AND %s IS MISSING LIMIT %d",
				cbProvider.getKeyspacePath(), "events",
				"damagedEventsIndicator", checkedLimit);
	}


	private void decreaseRetryCounter() {
		retriesCounter--;
	}


	/**
	 * Restores the retry budget from the retries property, or to 3 when injection left it null.
	 */
	private void setInitialStateToCounter() {
		final boolean ifRetriesNull = retries == null;
		if (ifRetriesNull) {
			LOGGER.warn("there is a trouble with spring context: can not get @Value(\"${dataConsistency.retries:3}\")");
		}
		retriesCounter = ifRetriesNull ? 3 : retries;
	}

	/**
	 * Looks up the provider's named configuration in its bundle. It returns null when the provider
	 * is null, the name is empty, the bundle is absent or no configuration matches, and callers
	 * then use "_default" for scope and collection.
	 */
	private CouchbaseProviderConfiguration getProviderConfiguration(CouchbaseDTOProvider cbProvider) {
		if (cbProvider != null) {
			final String providerName = cbProvider.getProviderName();
			if (!StringUtils.isEmpty(providerName) && cbProvider.getConfigurationBundle() != null) {
				CouchbaseProviderConfiguration providerConfiguration = cbProvider.getConfigurationBundle().getProviderConfiguration(providerName);
				if (providerConfiguration != null) {
					return providerConfiguration;
				}
			}
		}
		return null;
	}

}
