/*
 * Builds one process-wide Couchbase Transactions object, with its metadata collection and
 * durability taken from the first getInstance call. Later calls return that same instance and
 * ignore their arguments, so a different cluster or durability passed afterwards has no effect. A
 * missing scope or collection name falls back to "_default", and an unrecognised durability string
 * falls back to NONE.
 */
package com.mellano.msbase.persistence.couchbase;

import com.mellano.msbase.persistence.couchbase.utils.ScopeUtils;
import com.couchbase.client.java.Bucket;
import com.couchbase.client.java.Cluster;
import com.couchbase.transactions.TransactionDurabilityLevel;
import com.couchbase.transactions.Transactions;
import com.couchbase.transactions.config.TransactionConfigBuilder;

public class TransactionsSingleton {
    private static TransactionsSingleton instance = null;

    private Transactions transactions;

    private TransactionsSingleton(Cluster cluster, String durability, Bucket bucket,
                                  String transactionMetadataScope,
                                  String transactionMetadataScopeCollection) {
        // A null name from the five-argument getInstance is replaced here, giving the same default
        // that the three-argument overload passes explicitly.
        if (transactionMetadataScope == null) {
            transactionMetadataScope = "_default";
        }

        if (transactionMetadataScopeCollection == null) {
            transactionMetadataScopeCollection = "_default";
        }

        this.transactions = Transactions.create(cluster, TransactionConfigBuilder.create().metadataCollection(
                        ScopeUtils.getCol(bucket, transactionMetadataScope, transactionMetadataScopeCollection))
                .durabilityLevel(getDurabilityLevel(durability)).build());
    }

    /**
     * Maps an exact, case-sensitive name to a durability level. Null, a lowercase "majority" or
     * any other unmatched string yields NONE rather than an error.
     */
    public TransactionDurabilityLevel getDurabilityLevel(String durability) {
        if (durability == null) {
            return TransactionDurabilityLevel.NONE;
        }

        switch (durability) {
            case "NONE":
                return TransactionDurabilityLevel.NONE;
            case "MAJORITY":
                return TransactionDurabilityLevel.MAJORITY;
            case "PERSIST_TO_MAJORITY":
                return TransactionDurabilityLevel.PERSIST_TO_MAJORITY;
            case "MAJORITY_AND_PERSIST_TO_ACTIVE":
                return TransactionDurabilityLevel.MAJORITY_AND_PERSIST_TO_ACTIVE;
            default:
                return TransactionDurabilityLevel.NONE;
        }
    }

    public static TransactionsSingleton getInstance(Cluster cluster, String durability, Bucket bucket) {
        return getInstance(cluster, durability, bucket, "_default", "_default");
    }

    /**
     * Synchronized on the class, so concurrent first calls cannot build two Transactions objects;
     * the null check means only the first call's arguments are used.
     */
    public static synchronized TransactionsSingleton getInstance(Cluster cluster, String durability, Bucket bucket,
                                                    String transactionMetadataScope,
                                                    String transactionMetadataScopeCollection) {
        if (instance == null) {
            instance = new TransactionsSingleton(cluster, durability, bucket,
                    transactionMetadataScope, transactionMetadataScopeCollection);
        }

        return instance;
    }

    public Transactions getTransactions() {
        return transactions;
    }
}
