/*
 * Declares the provider settings that callers can read and write through an interface. These are
 * the operation and transaction timeouts, replication, durability and persistence strings, lock
 * time, replica reads, bucket expiration, and an expiration map keyed by type name.
 * Implementations decide defaults and units.
 */
package com.mellano.msbase.persistence.couchbase.config;

import java.util.Map;

public interface ICouchbaseProviderProperties
{

    long getTimeout();
    void setTimeout(long timeout);

    String getReplicationFactor();
    void setReplicationFactor(String replicationFactor);

    String getDurabilityLevel();
    void setDurabilityLevel(String durabilityLevel);

    String getPersistFactor();
    void setPersistFactor(String persistFactor);

    int getLockTime();
    void setLockTime(int lockTime);

    boolean getGetFromReplica();
    void setGetFromReplica(boolean getFromReplica);
    
    long getTransactionTimeout();
    void setTransactionTimeout(long transactionTimeout);
    
    long getTransactionDisposalTimeout();
    void setTransactionDisposalTimeout(long transactionDisposalTimeout);
    int getBucketExpiration();
    void setBucketExpiration(int expiration);

    Map<String, Integer> getExpirationByType();
    void setExpirationByType(Map<String, Integer> expirationByType);
    
}
