/*
 * Holds mutable settings for one Couchbase provider, with a default for every field and plain
 * getters and setters that store or return values without checking them. Only the timeout,
 * replication, durability, persistence, lock, replica-read, transaction, expiration and per-type
 * expiration accessors come from ICouchbaseProviderProperties. The tracing, endpoint,
 * idle-connection, retry and per-service timeout accessors exist only on this class. Values set
 * here are read back unchanged, so range and format rules belong to whichever code consumes them.
 */
package com.mellano.msbase.persistence.couchbase.config;

import java.util.HashMap;
import java.util.Map;

public class CouchbaseProviderPropertiesBase implements ICouchbaseProviderProperties
{
    /**
     * Durability, replication and persistence settings are free strings that default to "None";
     * nothing here checks them, so any bound value reaches the consumer as written.
     */
    private String durabilityLevel = "None";
    /**
     * Unlike the ...InSec fields below, this value has no unit suffix, so the code that reads it
     * decides the unit.
     */
    private long timeout = 10000L;
    private String replicationFactor = "None";
    private String persistFactor = "None";
    private int lockTime = 15;
    private boolean getFromReplica = false;
    private long transactionTimeout = 20000L;
    private long transactionDisposalTimeout = 10000L;
    private int bucketExpiration = 0;
    private boolean tracingEnabled = false;
    private int tracerThreshold = 1000;
    private int tracerLogInterval = 1000;
    /**
     * Defaults to Integer.MAX_VALUE, the largest int value.
     */
    private int tracerSampleSize = Integer.MAX_VALUE;
    private int environmentKVEndpoints = 2;
    private int idleHttpConnectionTimeout = 30000;
    /**
     * Starts as an empty HashMap rather than null, so reads work before any configuration is
     * bound; the setter can still replace it with null.
     */
    private Map<String, Integer> expirationByType = new HashMap<String, Integer>();
    /**
     * The lower and upper values carry a Mills suffix; the factor beside them has only a getter,
     * so on this class it keeps its default of 2.
     */
    private int retryStrategyLowerMills = 10;
    private int retryStrategyUpperMills = 500;
    private int retryStrategyFactor = 2;

    /**
     * Per-service timeouts counted in seconds by name; none are part of
     * ICouchbaseProviderProperties, so callers need this concrete type to read them.
     */
    private int connectTimeoutInSec = 10;
    private int disconnectTimeoutInSec = 10;
    private int kvTimeoutInSec = 3;
    private int kvDurableTimeoutInSec = 10;
    private int managementTimeoutInSec = 75;
    private int queryTimeoutInSec = 75;
    private int viewTimeoutInSec = 75;
    private int searchTimeoutInSec = 75;
    private int analyticsTimeoutInSec = 75;


    @Override
    public long getTimeout()
    {
        return timeout;
    }

    @Override
    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    @Override
    public String getReplicationFactor()
    {
        return replicationFactor;
    }

    @Override
    public void setReplicationFactor(String replicationFactor)
    {
        this.replicationFactor = replicationFactor;
    }
    
    @Override
    public String getDurabilityLevel()
    {
        return durabilityLevel;
    }
    
    @Override
    public void setDurabilityLevel(String durabilityLevel)
    {
        this.durabilityLevel = durabilityLevel;
    }

    @Override
    public String getPersistFactor()
    {
        return persistFactor;
    }

    @Override
    public void setPersistFactor(String persistFactor)
    {
        this.persistFactor = persistFactor;
    }

    @Override
    public int getLockTime()
    {
        return lockTime;
    }

    @Override
    public void setLockTime(int lockTime)
    {
        this.lockTime = lockTime;
    }

    @Override
    public boolean getGetFromReplica()
    {
        return getFromReplica;
    }

    @Override
    public void setGetFromReplica(boolean getFromReplica)
    {
        this.getFromReplica = getFromReplica;
    }

	@Override
	public long getTransactionTimeout() {
		return transactionTimeout;
	}

	@Override
	public void setTransactionTimeout(long transactionTimeout) {
		this.transactionTimeout = transactionTimeout;
	}

	@Override
	public long getTransactionDisposalTimeout() {
		return transactionDisposalTimeout;
	}

	@Override
	public void setTransactionDisposalTimeout(long transactionDisposalTimeout) {
		this.transactionDisposalTimeout = transactionDisposalTimeout;
	}

        @Override
        public int getBucketExpiration() {
            return bucketExpiration;
        }

        @Override
        public void setBucketExpiration(int bucketExpiration) {
            this.bucketExpiration = bucketExpiration;
        }

    /**
     * Returns the live map, not a copy, so changes a caller makes to it show up in later reads.
     */
    @Override
    public Map<String, Integer> getExpirationByType() {
        return expirationByType;
    }

    /**
     * Replaces the reference outright; entries in the previous map are not merged into the new
     * one.
     */
    @Override
    public void setExpirationByType(Map<String, Integer> expirationByType) {
        this.expirationByType = expirationByType;
    }

    /**
     * From here on the accessors are public members of this class only, not of the interface.
     */
    public int getTracerThreshold() {
        return tracerThreshold;
    }

    public void setTracerThreshold(int tracerThreshold) {
        this.tracerThreshold = tracerThreshold;
    }

    public boolean isTracingEnabled() {
        return tracingEnabled;
    }

    public void setTracingEnabled(boolean tracingEnabled) {
        this.tracingEnabled = tracingEnabled;
    }

    public int getTracerLogInterval() {
        return tracerLogInterval;
    }

    public void setTracerLogInterval(int tracerLogInterval) {
        this.tracerLogInterval = tracerLogInterval;
    }

    public int getTracerSampleSize() {
        return tracerSampleSize;
    }

    public void setTracerSampleSize(int tracerSampleSize) {
        this.tracerSampleSize = tracerSampleSize;
    }

    public int getEnvironmentKVEndpoints() {
        return environmentKVEndpoints;
    }

    public void setEnvironmentKVEndpoints(int environmentKVEndpoints) {
        this.environmentKVEndpoints = environmentKVEndpoints;
    }

    public int getIdleHttpConnectionTimeout() {
        return idleHttpConnectionTimeout;
    }

    public void setIdleHttpConnectionTimeout(int idleHttpConnectionTimeout) {
        this.idleHttpConnectionTimeout = idleHttpConnectionTimeout;
    }

    public int getRetryStrategyLowerMills() {
        return retryStrategyLowerMills;
    }

    public void setRetryStrategyLowerMills(int retryStrategyLowerMills) {
        this.retryStrategyLowerMills = retryStrategyLowerMills;
    }

    public int getRetryStrategyUpperMills() {
        return retryStrategyUpperMills;
    }

    public void setRetryStrategyUpperMills(int retryStrategyUpperMills) {
        this.retryStrategyUpperMills = retryStrategyUpperMills;
    }

    /**
     * With no matching setter, configuration binding that goes through setters cannot change the
     * factor.
     */
    public int getRetryStrategyFactor() {
        return retryStrategyFactor;
    }

    public int getConnectTimeoutInSec() {
        return connectTimeoutInSec;
    }

    public int getDisconnectTimeoutInSec() {
        return disconnectTimeoutInSec;
    }

    public int getKvTimeoutInSec() {
        return kvTimeoutInSec;
    }

    public int getQueryTimeoutInSec() {
        return queryTimeoutInSec;
    }

    public int getKvDurableTimeoutInSec() {
        return kvDurableTimeoutInSec;
    }

    public int getManagementTimeoutInSec() {
        return managementTimeoutInSec;
    }

    public void setConnectTimeoutInSec(int connectTimeoutInSec) {
        this.connectTimeoutInSec = connectTimeoutInSec;
    }

    public void setDisconnectTimeoutInSec(int disconnectTimeoutInSec) {
        this.disconnectTimeoutInSec = disconnectTimeoutInSec;
    }

    public void setKvTimeoutInSec(int kvTimeoutInSec) {
        this.kvTimeoutInSec = kvTimeoutInSec;
    }

    public void setKvDurableTimeoutInSec(int kvDurableTimeoutInSec) {
        this.kvDurableTimeoutInSec = kvDurableTimeoutInSec;
    }

    public void setManagementTimeoutInSec(int managementTimeoutInSec) {
        this.managementTimeoutInSec = managementTimeoutInSec;
    }

    public void setQueryTimeoutInSec(int queryTimeoutInSec) {
        this.queryTimeoutInSec = queryTimeoutInSec;
    }

    public int getViewTimeoutInSec() {
        return viewTimeoutInSec;
    }

    public void setViewTimeoutInSec(int viewTimeoutInSec) {
        this.viewTimeoutInSec = viewTimeoutInSec;
    }

    public int getSearchTimeoutInSec() {
        return searchTimeoutInSec;
    }

    public void setSearchTimeoutInSec(int searchTimeoutInSec) {
        this.searchTimeoutInSec = searchTimeoutInSec;
    }

    public int getAnalyticsTimeoutInSec() {
        return analyticsTimeoutInSec;
    }

    public void setAnalyticsTimeoutInSec(int analyticsTimeoutInSec) {
        this.analyticsTimeoutInSec = analyticsTimeoutInSec;
    }
}
