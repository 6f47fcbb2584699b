/*
 * Couchbase DTO access with plain and locked reads, an unlock operation, insert, update, and a TTL
 * change by key.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.repository.dto.IBaseCouchbaseDTO;

public interface IIdempotencyCouchbaseHelper {
    void setTtl(String key, int ttl);
    IBaseCouchbaseDTO getLocked(String key, Class<? extends IBaseCouchbaseDTO> classOfDto);
    IBaseCouchbaseDTO update(IBaseCouchbaseDTO obj);
    void unlock(IBaseCouchbaseDTO obj);
    IBaseCouchbaseDTO insert(IBaseCouchbaseDTO obj);
    IBaseCouchbaseDTO get(String key, Class<? extends IBaseCouchbaseDTO> type);}
