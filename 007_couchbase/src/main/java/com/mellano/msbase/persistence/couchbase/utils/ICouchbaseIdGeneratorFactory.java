/*
 * Contract for building an IObjectIDGenerator bound to a given set of Couchbase async operation
 * fields.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;

public interface ICouchbaseIdGeneratorFactory
{
	public IObjectIDGenerator create(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields);
}
