/*
 * Mutable holder for two delete settings, an expiration and an optimized-batch flag. A fresh
 * instance starts them at 5 and false.
 */
package com.mellano.msb.repository.interfaces.dataconsistency;

public class DataConsistencyDeleteConfiguration {
    /**
     * The expiration that a new instance starts with; no unit is fixed here.
     */
    public static final long DEFAULT_DELETED_DOCUMENTS_EXPIRATION = 5;

    private long expiration = DEFAULT_DELETED_DOCUMENTS_EXPIRATION;
    private boolean optimizedBatch = false;

    public long getExpiration() {
        return expiration;
    }

    public void setExpiration(long deletedDocumentsExpiration) {
        this.expiration = deletedDocumentsExpiration;
    }

    public boolean isOptimizedBatch() {
        return optimizedBatch;
    }

    public void setOptimizedBatch(boolean optimizeBatchDelete) {
        this.optimizedBatch = optimizeBatchDelete;
    }
}
