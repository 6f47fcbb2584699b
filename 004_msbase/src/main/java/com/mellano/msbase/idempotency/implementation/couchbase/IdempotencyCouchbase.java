/*
 * Keeps one Couchbase document per idempotency key, whose status field tracks that request.
 * tryProcess claims an absent key by inserting it as INPROGRESS and otherwise reports the stored
 * status. The two mark methods hand status changes to IIdempotencyStatusUpdater.
 */
package com.mellano.msbase.idempotency.implementation.couchbase;

import com.mellano.msbase.idempotency.interfaces.IIdempotency;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyStatusUpdater;
import com.mellano.msbase.persistence.couchbase.IIdempotencyCouchbaseHelper;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdempotencyCouchbase implements IIdempotency{

	private static final Logger logger = LoggerFactory.getLogger(IdempotencyCouchbase.class);
	
	@Inject
	private IIdempotencyCouchbaseHelper provider;
	
	@Inject
	private IIdempotencyStatusUpdater idepotencyStatusUpdater;


	@Override
	public Status tryProcess(String key) {
		
		
		try {
			IdempotencyDTO doc = (IdempotencyDTO) provider.get(key, IdempotencyDTO.class);
					
			if (doc == null) {
				// A successful insert is the claim, and this path returns UNPROCESSED below.
				insert(key, IIdempotency.Status.INPROGRESS.toString());
			}
			else {
				// Statuses are stored as enum toString values, so valueOf maps them back. A stored
				// UNPROCESSED lets the request proceed without a new insert.
				return IIdempotency.Status.valueOf(doc.getStatus());
			}
		}
		catch(Exception e) {
			// Any exception from the read or the insert is reported as INPROGRESS, so the
			// interceptor rejects the request with 409.
			logger.warn("Idempotency: Attempt to obtain lock failed due to conflict with competing (in-progress) request, key = {}, exception= {}", key, e);
			return IIdempotency.Status.INPROGRESS;
		}

		return IIdempotency.Status.UNPROCESSED;
	}

	@Override
	public void markAsUnprocessed(String key) {
		
		 idepotencyStatusUpdater.update(key, IIdempotency.Status.UNPROCESSED);
		
	}

	@Override
	public void markAsProcessed(String key) {
		
		 idepotencyStatusUpdater.update(key, IIdempotency.Status.PROCESSED);
	}

	public IdempotencyDTO insert(String key, String value) {
		
		IdempotencyDTO dto = new IdempotencyDTO();
		dto.setDocumentId(key);
		dto.setStatus(value);
		return (IdempotencyDTO) provider.insert(dto);
	}

}
