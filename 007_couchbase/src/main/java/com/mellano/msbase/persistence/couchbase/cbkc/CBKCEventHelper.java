/*
 * Turns a changed document into event metadata by loading the DC event named by its first event
 * reference. For delete actions it also schedules a delayed deletion of the document on a
 * scheduler that is created on first use and stopped at bean destruction. The helper also copies
 * map entries into Kafka Connect headers and filters events by environment when buckets are
 * shared.
 */
package com.mellano.msbase.persistence.couchbase.cbkc;

import com.mellano.msbase.persistence.couchbase.cbkc.client.ICBKCCouchbaseClient;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.kafka.connect.header.Headers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

public class CBKCEventHelper implements ICBKCEventHelper {

	private static final Logger LOGGER = LoggerFactory.getLogger(CBKCEventHelper.class);

	private static final String PLATFORM_COUCHBASE_SHARING_MODE = "PLATFORM_COUCHBASE_SHARING_MODE";
	private static final String PLATFORM_ENV_ID = "PLATFORM_ENV_ID";
	private static final String SHARED_BUCKET_MODE = "shared-buckets";
	private static final String ENV_ID_HEADER = "Env-ID";

	private static final String DELETE_THREAD_NAME_PREFIX = "cbkc-delete-";
	private static final AtomicInteger DELETE_THREAD_COUNTER = new AtomicInteger();
	/**
	 * Set by getScheduler and cleared by shutdown; the atomic reference makes concurrent callers
	 * agree on a single instance.
	 */
	private final AtomicReference<ScheduledExecutorService> schedulerRef = new AtomicReference<>();

	@Inject
	private ObjectMapper objectMapper;
	@Inject
	@Lazy
	private ICBKCCouchbaseClient cbClient;

	@PreDestroy
	public void shutdown(){
		// getAndSet gives the scheduler to exactly one shutdown call; a getScheduler call made
		// afterwards would build a new one.
		final ScheduledExecutorService scheduler = schedulerRef.getAndSet(null);
		if (scheduler != null){
			try {
				// Delayed deletions that are already queued still run after shutdown. With a
				// 30-second delete delay, the wait below lasts at most 60 seconds.
				scheduler.shutdown();
				// Wait up to twice the delete delay for already scheduled deletions to run
				if (! scheduler.awaitTermination(cbClient.getDeleteDelay() * 2, TimeUnit.SECONDS)){
					LOGGER.warn("shutdown timed out before scheduler terminated");
				}
			}catch(InterruptedException e){
				LOGGER.warn("shutdown interrupted");
			}
		}
	}

	@Override
	public ICBKCEventMetadata getMetadataForDocument(final JsonNode document) {
		//--------------------------------------------------------------------------------------------
		// Loading the DC event document
		//--------------------------------------------------------------------------------------------
		final JsonNode eventsRef = document.get("eventsRef");
		// Only the first reference is used, so the document must hold a non-empty eventsRef array
		// for the next line to succeed.
		final JsonNode eventRef = eventsRef.get(0);
		final String dcEventKey = eventRef.get("key").asText();
		final JsonNode dcEventJson = cbClient.loadDocument(dcEventKey);

		//--------------------------------------------------------------------------------------------
		// Delete-handling logic
		//--------------------------------------------------------------------------------------------
		deleteIfNeeded(document, eventRef, dcEventJson);

		return new EventReferenceCBKCEventMetadata(objectMapper, document, dcEventJson);
	}

	@Override
	public void populateHeadersFromMap(final Headers headers, final Map<String, String> headersToAdd) {
		for (Map.Entry<String, String> entry: headersToAdd.entrySet()) {
			headers.addString(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Checks if the event is feasible to be executed in current environement,
	 * Basically, in "Shared Bucket" mode, the Environment ID of both the event and the
	 * system (as reflected by ENV variable) must match.
	 * @param metadata is the {@link ICBKCEventMetadata} for the current event
	 * @return {@code true} if the event is appropriate to the evironment
	 */
	@Override
	public boolean isSameSharedEnvKey(ICBKCEventMetadata metadata) {
		// The variables are read on every call. Any mode other than exactly shared-buckets,
		// including an unset one, accepts every event.
		String couchbaseSharingMode = System.getenv(PLATFORM_COUCHBASE_SHARING_MODE);
		if(SHARED_BUCKET_MODE.equals(couchbaseSharingMode)) {
			String systemEnvironment = System.getenv(PLATFORM_ENV_ID);
			if(systemEnvironment == null) {
				LOGGER.error("System configured to use shared Couchbase buckets, but no PLATFORM_ENV_ID defined!");
				return false;
			}
			// An event without Env-ID yields null here, and equals then returns false, so the
			// event is rejected.
			String eventEnvironment = metadata.getContextInfo().get(ENV_ID_HEADER);
			return systemEnvironment.equals(eventEnvironment);
		}
		return true;
	}

	/**
	 * Deletes only when the action is delete, a key is found and the DC event is not already
	 * marked deleted.
	 */
	private void deleteIfNeeded(final JsonNode document, final JsonNode eventRef, final JsonNode dcEventJson) {
		final String key = getKey(document);
		final String type = eventRef.get("action").asText();

		cbClient.logLifeCycleEvent("Handling document {} for event type {}", key, type);

		if ((key != null) && ("delete".equals(type))){
			if( alreadyDeleted(dcEventJson)) {
				cbClient.logLifeCycleEvent("The document {} was already deleted", key);
			} else {
				final long deleteDelay = cbClient.getDeleteDelay();
				cbClient.logLifeCycleEvent("Scheduling the document {} to be deleted in {} seconds", key, deleteDelay);

				// The returned future is discarded, so failures are caught and logged inside the
				// task itself.
				getScheduler().schedule(() -> {
					try {
						cbClient.deleteDocument(key);
					} catch (RuntimeException e) {
						LOGGER.error("Failed to delete document {}", key, e);
					}
				}, deleteDelay, TimeUnit.SECONDS);
			}
		}
	}

	private boolean alreadyDeleted(final JsonNode dcEventJson) {
		// A missing deleted field counts as not deleted; asBoolean also reads the text true as
		// true.
		if( dcEventJson.has("deleted")) {
			return dcEventJson.get("deleted").asBoolean();
		}
		return false;
	}

	/**
	 * If compareAndSet loses, the pool stored by the other thread is returned, so all deletions
	 * share one scheduler. Threads are named cbkc-delete-1, cbkc-delete-2 and so on, with one
	 * counter shared by all instances.
	 */
	private ScheduledExecutorService getScheduler(){
		ScheduledExecutorService scheduler = schedulerRef.get();
		if (scheduler == null){
			final int deleteThreadPoolSize = cbClient.getDeleteThreadPoolSize();
			final ThreadFactory threadFactory = r -> new Thread(r, DELETE_THREAD_NAME_PREFIX + DELETE_THREAD_COUNTER.incrementAndGet());
			scheduler = Executors.newScheduledThreadPool(deleteThreadPoolSize,threadFactory);
			if (schedulerRef.compareAndSet(null, scheduler)){
				LOGGER.info("Created a scheduler for deleting documents with core pool size {}",deleteThreadPoolSize);
			} else {
				scheduler = schedulerRef.get();
			}
		}
		return scheduler;
	}


	/**
	 * Tries key.keyString, then id, then docId, and takes the first textual value; for id a and
	 * docId b it returns a. A null result means no deletion is scheduled.
	 */
	private String getKey(final JsonNode obj) {
		JsonNode keyObj = obj.get("key");
		if(keyObj != null){
			JsonNode keyValue = keyObj.get("keyString");
			if(keyValue!= null && keyValue.isTextual()) {
				return keyValue.asText();
			}
		}
		JsonNode idNode = obj.get("id");
		if(idNode != null && idNode.isTextual()) {
			return idNode.asText();
		}
		JsonNode docIdNode = obj.get("docId");
		if(docIdNode != null && docIdNode.isTextual()) {
			return docIdNode.asText();
		}
		return null;
	}


}
