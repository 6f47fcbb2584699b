/*
 * Flags Couchbase documents as deleted by writing an isDeleted field and a data-consistency event
 * into them, then either removes them at once or leaves them for later removal or expiry. The
 * single-document path converts the DTO, sets the flag, attaches the event according to the mode
 * and writes the update with an expiry. It then optionally deletes the document, first refreshing
 * the DTO's optimistic locking value from the update's cas. The batch path either repeats the
 * single path per DTO or, when optimizedBatch is set, treats every DTO as EXTERNAL and issues one
 * batched update and one batched delete.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency.implementation;

import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyDeleteConfiguration;
import com.mellano.msb.repository.interfaces.dataconsistency.DataConsistencyMode;
import com.mellano.msb.repository.interfaces.dataconsistency.IDataConsistencyConfigurationBundle;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.async.DeleteAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.ExecuteWrapper;
import com.mellano.msbase.persistence.couchbase.async.UpdateAsyncOperation;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;
import com.couchbase.client.java.json.JsonObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataConsistencyDeleteProvider extends DataConsistencyProvider {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DataConsistencyDeleteProvider.class);

	/**
	 * Field name written with the value true on every document handled here.
	 */
	private static final String IS_DELETED = "isDeleted";

	private UpdateAsyncOperation updateAsyncOperation;

	private DeleteAsyncOperation deleteAsyncOperation;

	/**
	 * When true, addMessagesToResources ignores the mode in the parameters and batches everything
	 * as EXTERNAL.
	 */
	private final boolean optimizedBatch;
	
	/**
	 * Expiry used only for EXTERNAL mode; zero there means delete immediately instead of letting
	 * the document expire.
	 */
	private final long expiration;

	public DataConsistencyDeleteProvider(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields, String actionType){
		super(couchbaseAsyncOperationFields, actionType);
		setUpdateAsyncOperation(new UpdateAsyncOperation(couchbaseAsyncOperationFields));
		// A separate fields instance is built so that setting it non-cyclic affects only the
		// delete operation, not the update operation built from the original fields.
		CouchbaseAsyncOperationFields couchbaseAsyncOperationCyclic = new CouchbaseAsyncOperationFields(couchbaseAsyncOperationFields);
		couchbaseAsyncOperationCyclic.setNonCyclic(true);
		setDeleteAsyncOperation(new DeleteAsyncOperation(couchbaseAsyncOperationCyclic));
		
		DataConsistencyDeleteConfiguration deleteConfiguration;
		IDataConsistencyConfigurationBundle dataConsistencyConfigurationBundle = couchbaseAsyncOperationFields.getDataConsistencyConfigurationBundle();
		// Without a configuration bundle, a default DataConsistencyDeleteConfiguration supplies
		// expiration and optimizedBatch.
		if(dataConsistencyConfigurationBundle!=null) {
			deleteConfiguration = dataConsistencyConfigurationBundle.getDataConsistencyDeleteConfiguration();
		} else {
			deleteConfiguration = new DataConsistencyDeleteConfiguration();
		}
		expiration = deleteConfiguration.getExpiration();
		optimizedBatch = deleteConfiguration.isOptimizedBatch();
		

	}

	protected void setUpdateAsyncOperation(UpdateAsyncOperation updateAsyncOperation) {
		this.updateAsyncOperation = updateAsyncOperation;
	}

	protected void setDeleteAsyncOperation(DeleteAsyncOperation deleteAsyncOperation) {
		this.deleteAsyncOperation = deleteAsyncOperation;
	}

	@Override
	protected String addMessageToResource(IBaseCouchbaseDTO dto, IDataConsistencyParameters parameters) throws JsonProcessingException {
		ObjectNode objectToUpdate = convert(dto);
		setStateDeleted(objectToUpdate);
		DataConsistencyMode mode = parameters.getMode();
		// For example, EXTERNAL with expiration 3600 yields no immediate delete and an update
		// expiring after 3600; EXTERNAL with 0 and EMBEDDED both delete at once with expiry 0;
		// INTERNAL keeps the document with expiry 0.
		boolean deleteImmediately = deleteImmediately(mode);
		long expiration = getExpiration(mode);
		// EXTERNAL creates a separate event from the DTO's source and updates the main document;
		// the other modes store the message inside the persisted DTO.
		if(mode == DataConsistencyMode.EXTERNAL) {
			JsonObject source = getSource(dto);
			createExternalEventAndUpdateMainDocument(objectToUpdate, parameters, "delete", Optional.of(source), deleteImmediately);
		} else {
			// Only EMBEDDED carries the security token in the document.
			if(mode == DataConsistencyMode.EMBEDDED) {
				setSecurityToken(objectToUpdate, parameters.getSecurityToken());
			}
			setKafkaHeaders(objectToUpdate, parameters.getHeaders());
			addMessageToPersistedDto(dto, objectToUpdate, mode == DataConsistencyMode.EMBEDDED, parameters.removeEvents());
		}
		String jsonRepresentation = getJsonRepresentation(objectToUpdate);
		JsonObject jsonObject = updateAsyncOperation.createJsonDocument(dto, jsonRepresentation, false);
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Updating document {} as deleted", deleteAsyncOperation.getDocumentId(jsonObject));
		}
		ExecuteWrapper executeWrapper = new ExecuteWrapper();
		executeWrapper.setExpiry(expiration);
		// The flagged document and its event are written before any delete, so they are persisted
		// even if the delete below fails.
		List<JsonObject> resultUpdate = updateAsyncOperation.executeBatch(Arrays.asList(jsonObject), executeWrapper);
		if(deleteImmediately) {
			if(!resultUpdate.isEmpty()) {
				// The delete document is built from the DTO, so its locking value is first set to
				// the cas the update returned; an empty result leaves the old value.
				dto.setOptimisticLockingValue(String.valueOf(resultUpdate.get(0).get("cas")));
			}
			jsonObject = deleteAsyncOperation.createJsonDocument(dto, jsonRepresentation, false);
			try {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Deleting document {}", deleteAsyncOperation.getDocumentId(jsonObject));
				}
				// Blocks until the asynchronous delete finishes; any failure is only logged,
				// leaving the document flagged as deleted.
				deleteAsyncOperation.execute(jsonObject, null).get();
			} catch (Exception ex) {
				LOGGER.error("addMessageToResource",ex);
			}
		} else {
			if(LOGGER.isDebugEnabled()) {
				switch(mode) {
				case INTERNAL:
					LOGGER.debug("Not deleting document {} immediately. The document will be deleted by the scheduler.", deleteAsyncOperation.getDocumentId(jsonObject));
					break;
				case EXTERNAL:
					LOGGER.debug("Not deleting document {} immediately. The document will be deleted by the CBKC pod or will expire.", deleteAsyncOperation.getDocumentId(jsonObject));
					break;
				default:
					break;
	            }
			}
		}
		// The single path always returns null.
		return null;
	}
	
	@Override
	protected List<String> addMessagesToResources(List<IBaseCouchbaseDTO> dtos, IDataConsistencyParameters parameters) throws JsonProcessingException {
		// Non-optimized batches reuse the single path, so each DTO honours the mode given in the
		// parameters.
		if(!optimizedBatch) {
			List<String> results = new ArrayList<>(dtos.size());
			for(IBaseCouchbaseDTO dto : dtos) {
				results.add(addMessageToResource(dto, parameters));
			}
			return results;
		} else {
			List<ObjectNode> objectsToUpdate = convert(dtos);
			setStateDeleted(objectsToUpdate);
			List<JsonObject> sources = getSources(dtos);
			// The optimized path always uses EXTERNAL rules, whatever mode the parameters hold.
			boolean deleteImmediately = deleteImmediately(DataConsistencyMode.EXTERNAL);
			long expiration = getExpiration(DataConsistencyMode.EXTERNAL);
			createExternalEventsAndUpdateMainDocuments(objectsToUpdate, parameters, "delete", sources, deleteImmediately);
			List<String> jsonRepresentations = getJsonRepresentations(objectsToUpdate);
			int size = dtos.size();
			List<JsonObject> jsonObjects = new ArrayList<>(size);
			List<String> ids = new ArrayList<>(size);
			for(int i=0; i<size; i++) {
				JsonObject jsonObject = updateAsyncOperation.createJsonDocument(dtos.get(i), jsonRepresentations.get(i), false);
				jsonObjects.add(jsonObject);
				// Ids are kept by position so the update results can be matched back to each DTO.
				String id = deleteAsyncOperation.getDocumentId(jsonObject);
				ids.add(id);
				LOGGER.debug("Updating document {} as deleted", id);
			}
			ExecuteWrapper executeWrapper = new ExecuteWrapper();
			executeWrapper.setExpiry(expiration);
			List<JsonObject> resultUpdates = updateAsyncOperation.executeBatch(jsonObjects, executeWrapper);
			if(deleteImmediately) {
				jsonObjects.clear();
				// Update results are looked up by document id rather than by position; a DTO whose
				// id is absent, or whose result lacks cas, keeps its previous locking value.
				Map<String,JsonObject> idToResult = asMap(resultUpdates);
				for(int i=0; i<size; i++) {
					IBaseCouchbaseDTO dto = dtos.get(i);
					String jsonRepresentation = jsonRepresentations.get(i);
					String id = ids.get(i);
					JsonObject resultUpdate = idToResult.get(id);
					if(resultUpdate!=null && resultUpdate.containsKey("cas")) {
						dto.setOptimisticLockingValue(String.valueOf(resultUpdate.get("cas")));
					}
					JsonObject jsonObject = deleteAsyncOperation.createJsonDocument(dto, jsonRepresentation, false);
					jsonObjects.add(jsonObject);
					LOGGER.debug("Deleting document {}", id);
				}
				try {
					// A failing batch delete is logged, not rethrown; the updates above remain in
					// place.
					deleteAsyncOperation.executeBatch(jsonObjects, new ExecuteWrapper());
				} catch (Exception ex) {
					LOGGER.error("addMessageToResource",ex);
				}
			} else {
				if(LOGGER.isDebugEnabled()) {
					LOGGER.debug("Not deleting documents {} immediately. The documents will be deleted by the CBKC pod or will expire.", String.join(",", ids));
				}
			}

			// Returns one null per DTO, matching what the single path returns.
			return Collections.nCopies(size, null);
		}
	}

	private void setStateDeleted(ObjectNode dto) {
		dto.put(IS_DELETED,true);
	}

	private void setStateDeleted(List<ObjectNode> dtos) {
		for(ObjectNode dto : dtos) {
			setStateDeleted(dto);
		}
	}
	
	private long getExpiration(DataConsistencyMode mode) {
		// Non-EXTERNAL modes write the update with expiry 0.
		return mode==DataConsistencyMode.EXTERNAL ? expiration : 0L;
	}
	
	private boolean deleteImmediately(DataConsistencyMode mode) {
		switch(mode) {
		case INTERNAL:
			return false;
		case EMBEDDED:
			return true;
		case EXTERNAL:
			if(expiration==0L) {
				return true;
			} else {
				return false; //delete with timeout
			}
		default:
			// Any other mode is rejected; a null mode fails earlier with a NullPointerException
			// from the switch.
			throw new IllegalArgumentException(mode.toString());
		}
	}

	private Map<String, JsonObject> asMap(List<JsonObject> objects) {
		Map<String, JsonObject> map = new HashMap<>(objects.size());
		for(JsonObject obj : objects) {
			String documentId = deleteAsyncOperation.getDocumentId(obj);
			// Results without a document id are skipped and so are never matched to a DTO.
			if(documentId!=null) {
				map.put(documentId, obj);
			}
		}
		return map;
	}

}
