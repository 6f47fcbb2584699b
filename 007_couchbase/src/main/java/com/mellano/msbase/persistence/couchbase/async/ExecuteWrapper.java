/*
 * Carries per-call settings for the async operations: a transaction attempt context, an expiry, a
 * durability level and two option flags. Operations check getCtx to choose between a transactional
 * and a direct path. InsertAsyncOperation uses this durability level instead of its own
 * configuration when hasDurabilityLevel is true.
 */
package com.mellano.msbase.persistence.couchbase.async;

import com.couchbase.client.core.msg.kv.DurabilityLevel;
import com.couchbase.transactions.AttemptContext;

import java.util.Optional;

public class ExecuteWrapper {

    /**
     * Stays empty until setUseCasForSubDocOperations is called, so callers can tell "not set"
     * apart from an explicit false.
     */
    private Optional<Boolean> shouldUseCasForSubDocOperations = Optional.empty();
    
    private AttemptContext ctx;
    private long expiry = 0;
    /**
     * NONE is the unset state. hasDurabilityLevel reports false for it, so operations fall back to
     * their configured durability.
     */
    private DurabilityLevel durabilityLevel = DurabilityLevel.NONE;
    private boolean useMsbObjectMapperForDirectOperations;

    public ExecuteWrapper() {
    }
    
    public ExecuteWrapper(long expiry) {
        this.expiry = expiry;
    }

    public ExecuteWrapper(long expiry, AttemptContext ctx) {
        this.expiry = expiry;
        this.ctx = ctx;
    }
    
    public AttemptContext getCtx() {
        return ctx;
    }

    public void setCtx(AttemptContext ctx) {
        this.ctx = ctx;
    }

    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    public DurabilityLevel getDurabilityLevel() {
        return durabilityLevel;
    }

    public void setDurabilityLevel(DurabilityLevel durabilityLevel) {
        this.durabilityLevel = durabilityLevel;
    }

    public boolean hasDurabilityLevel() {
        if (durabilityLevel != DurabilityLevel.NONE) {
            return true;
        }
        return false;
    }
    
    public Optional<Boolean> shouldUseCasForSubDocOperations() {
        return shouldUseCasForSubDocOperations;
    }

    public void setUseCasForSubDocOperations(boolean useCasForSubDocOperations) {
        shouldUseCasForSubDocOperations = Optional.of(useCasForSubDocOperations);
    }

	public boolean isUsingMsbObjectMapperForDirectOperations() {
		return useMsbObjectMapperForDirectOperations;
	}

	public void setUseMsbObjectMapperForDirectOperations(boolean useMsbObjectMapper) {
		this.useMsbObjectMapperForDirectOperations = useMsbObjectMapper;
	}
}
