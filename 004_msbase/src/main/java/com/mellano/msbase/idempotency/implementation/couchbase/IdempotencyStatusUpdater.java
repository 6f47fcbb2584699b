/*
 * Rewrites the status field of an existing idempotency document; IdempotencyCouchbase calls it
 * once a request finishes.
 */
package com.mellano.msbase.idempotency.implementation.couchbase;

import com.mellano.msbase.idempotency.interfaces.IIdempotency;
import com.mellano.msbase.idempotency.interfaces.IIdempotencyStatusUpdater;
import com.mellano.msbase.persistence.couchbase.IIdempotencyCouchbaseHelper;

import javax.inject.Inject;

import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;

public class IdempotencyStatusUpdater implements IIdempotencyStatusUpdater{
	

	@Inject
	private IIdempotencyCouchbaseHelper provider;

	@Override
	@Retryable(maxAttempts=5, backoff=@Backoff(delay = 200))
	public void update(String key, IIdempotency.Status status) {

		IdempotencyDTO dto = (IdempotencyDTO) provider.get(key, IdempotencyDTO.class);
		// A key with no stored document is left alone; nothing is created.
		if (dto != null) {
			dto.setDocumentId(key);
			dto.setStatus(status.toString());
			provider.update(dto);
		}
	}


}
