/*
 * Returns the Couchbase counter value unchanged as a decimal string while it stays below
 * 10^maxLength. Once the sequence reaches that bound it throws IdentifierLimitExhaustedException.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.IdentifierLimitExhaustedException;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;

public class CouchbaseSequentialIdGenerator extends AbstractCouchbaseObjectIdGenerator implements IObjectIDGenerator
{

	private long maximumNumber;
	
	public CouchbaseSequentialIdGenerator(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields)
	{
		super(couchbaseAsyncOperationFields);
		maximumNumber = (long) Math.pow(10, 18);
		
	}
	
	public CouchbaseSequentialIdGenerator(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields, Integer maxLength)
	{
		super(couchbaseAsyncOperationFields);
		// A null maxLength falls back to 18, the same bound as the one-argument constructor.
		maxLength = maxLength != null ? maxLength : 18;
		maximumNumber = (long) Math.pow(10, maxLength);
		
	}

	@Override
	protected String formatID(long id)
	{
		// For example, maxLength 3 allows ids up to 999, and counter value 1000 throws.
		if(id < maximumNumber)
			return String.valueOf(id);
		else
			throw new IdentifierLimitExhaustedException(String.format("Generated ID {%s} is exceeded maximum number {%s} ", id, maximumNumber -1) );
        
	}

}
