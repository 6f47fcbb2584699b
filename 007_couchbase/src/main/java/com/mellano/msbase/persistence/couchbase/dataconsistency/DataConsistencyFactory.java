/*
 * Maps each async Couchbase operation class to a new data consistency provider built from that
 * operation's fields, together with the operation name the provider is given. The enum's single
 * constant serves as the shared access point.
 */
package com.mellano.msbase.persistence.couchbase.dataconsistency;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationBase;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncSubDocMutateOperation;
import com.mellano.msbase.persistence.couchbase.async.DeleteAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.InsertAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.UnlockAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.UpdateAsyncOperation;
import com.mellano.msbase.persistence.couchbase.async.UpsertAsyncOperation;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyDefaultProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyDeleteProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyInsertProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyNoopProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencySubdocProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyUpdateProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.implementation.DataConsistencyUpsertProvider;
import com.mellano.msbase.persistence.couchbase.dataconsistency.interfaces.IDataConsistencyProvider;

/**
 * Provides instance for IDataConsistencyProvider, for each of Couchbase Async Operation types
 *
 */
public enum DataConsistencyFactory {
	/**
	 * The only constant, so callers reach getInstance through MANAGER.
	 */
	MANAGER;
	
	/**
	 * Creates a new provider on every call with no caching. The match uses Class.equals rather
	 * than isAssignableFrom, so a subclass of a listed operation falls through to the default
	 * provider.
	 */
	public IDataConsistencyProvider  getInstance(Class<? extends CouchbaseAsyncOperationBase> classType , 
															  CouchbaseAsyncOperationFields couchbaseAsyncOperationFields) {
		
        // Insert and delete are the only operations that pass their own name. Every other typed
        // branch passes "update".
        if (InsertAsyncOperation.class.equals(classType)) {
        	return new DataConsistencyInsertProvider(couchbaseAsyncOperationFields , "insert");
        } else if (UpdateAsyncOperation.class.equals(classType)) {
			return new DataConsistencyUpdateProvider(couchbaseAsyncOperationFields , "update");
		} else if (DeleteAsyncOperation.class.equals(classType)) {
			return new DataConsistencyDeleteProvider(couchbaseAsyncOperationFields , "delete");
		} else if (UpsertAsyncOperation.class.equals(classType)) {
			// Upsert gets its own provider class, but it is reported with the operation name
			// "update".
			return new DataConsistencyUpsertProvider(couchbaseAsyncOperationFields , "update");
		} else if (CouchbaseAsyncSubDocMutateOperation.class.equals(classType)) {
			return new DataConsistencySubdocProvider(couchbaseAsyncOperationFields , "update");
		} else if (UnlockAsyncOperation.class.equals(classType)) {
			// Unlock maps to a no-op provider, still with the operation name "update".
			return new DataConsistencyNoopProvider(couchbaseAsyncOperationFields , "update");
		} else {
			// An unmatched class, or a null classType, reaches this branch. It builds the provider
			// from the mapper and bundle taken out of the fields instead of passing the fields
			// object.
			return new DataConsistencyDefaultProvider(couchbaseAsyncOperationFields.getMapper() , couchbaseAsyncOperationFields.getDataConsistencyConfigurationBundle());
		} 
		
	}

}
