/*
 * Keeps only each document's status string, keyed by document id, and builds a fresh
 * IdempotencyDTO on each read. Locking and TTLs do nothing here, and getLocked is a plain get.
 */
package com.mellano.msbase.idempotency;

import com.mellano.msbase.idempotency.implementation.couchbase.IdempotencyDTO;
import com.mellano.msbase.persistence.couchbase.IIdempotencyCouchbaseHelper;
import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test double of the idempotency documents: insert fails on an existing key, as a document
 * store does; failGet makes the next read fail, as a competing request holding the lock would.
 */
public class MapIdempotencyCouchbaseHelper implements IIdempotencyCouchbaseHelper {

	final Map<String, String> statuses = new ConcurrentHashMap<>();
	/**
	 * Volatile so that a flag set by the test is seen by the thread serving the request; get
	 * clears it, so only one read fails.
	 */
	volatile boolean failGet;

	@Override
	public void setTtl(String key, int ttl) {
	}

	@Override
	public IBaseCouchbaseDTO getLocked(String key, Class<? extends IBaseCouchbaseDTO> classOfDto) {
		return get(key, classOfDto);
	}

	@Override
	public IBaseCouchbaseDTO update(IBaseCouchbaseDTO obj) {
		statuses.put(obj.getDocumentId(), ((IdempotencyDTO) obj).getStatus());
		return obj;
	}

	@Override
	public void unlock(IBaseCouchbaseDTO obj) {
	}

	@Override
	public IBaseCouchbaseDTO insert(IBaseCouchbaseDTO obj) {
		// putIfAbsent checks and stores in one step, so when two inserts race for a key, only one
		// succeeds.
		if (statuses.putIfAbsent(obj.getDocumentId(), ((IdempotencyDTO) obj).getStatus()) != null) {
			throw new IllegalStateException("Document exists: " + obj.getDocumentId());
		}
		return obj;
	}

	@Override
	public IBaseCouchbaseDTO get(String key, Class<? extends IBaseCouchbaseDTO> type) {
		if (failGet) {
			failGet = false;
			throw new IllegalStateException("locked");
		}
		String status = statuses.get(key);
		// An unknown key gives null rather than an exception.
		if (status == null) {
			return null;
		}
		IdempotencyDTO dto = new IdempotencyDTO();
		dto.setDocumentId(key);
		dto.setStatus(status);
		return dto;
	}
}
