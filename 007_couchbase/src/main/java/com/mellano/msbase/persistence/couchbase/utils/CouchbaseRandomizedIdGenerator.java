/*
 * Turns each counter value into a string through IdToRandomUUIDConverter, so ids come from the
 * shared Couchbase sequence but do not show it directly.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.repository.utils.IIdToRandomUUIDConverter;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;
import com.mellano.msbase.repository.utils.implementation.IdToRandomUUIDConverter;

public class CouchbaseRandomizedIdGenerator extends AbstractCouchbaseObjectIdGenerator implements IObjectIDGenerator
{

	public CouchbaseRandomizedIdGenerator(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields)
	{
		super(couchbaseAsyncOperationFields);
	}
	@Override
	protected String formatID(long id)
	{
		// A new converter is made on every call, and no state is kept between ids.
		IIdToRandomUUIDConverter randomizer = new IdToRandomUUIDConverter();
		return randomizer.randomize(id);
	}

}
