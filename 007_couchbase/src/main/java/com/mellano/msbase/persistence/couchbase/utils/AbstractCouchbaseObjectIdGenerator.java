/*
 * Produces object ids by atomically incrementing a per-name counter document in Couchbase and
 * passing the new counter value to the subclass's formatID. Both generateID overloads end in the
 * String form, which builds the key as the name plus "::SequenceID", so each name has its own
 * sequence. The increment takes its initial value from the shared operation fields and its timeout
 * from the provider properties, and the call blocks on the async result. Any failure, whether from
 * the future or from waiting on it, is gathered and thrown as one CouchbaseAggregateException
 * before formatting.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.CouchbaseAggregateException;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationBase;
import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.persistence.couchbase.config.ICouchbaseRetryStrategy;
import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;
import com.couchbase.client.java.kv.CounterResult;
import com.couchbase.client.java.kv.IncrementOptions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCouchbaseObjectIdGenerator extends CouchbaseAsyncOperationBase implements IObjectIDGenerator
{
	protected final String SUFFIX = "::SequenceID";
	protected final long DELTA = 1l;
	@Autowired
	protected ICouchbaseRetryStrategy retryStrategy;

	public AbstractCouchbaseObjectIdGenerator(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields)
	{
		super(couchbaseAsyncOperationFields);
	}

	@Override
	public String generateID(String objectName)
	{
		/* SnowFlakeIdGenerator builds its id in formatID() without using the Couchbase counter */
		if (this instanceof SnowFlakeIdGenerator)
		{
			return formatID(0);
		}

		CounterResult counterResult = null;
		// Synchronized because the exceptionally callback may run on a driver thread rather than
		// the caller's.
		List<CouchbaseAggregateException.Cause> failures = Collections.synchronizedList(new ArrayList<>());
		CompletableFuture<CounterResult> counterResultCompletableFuture = null;
		// Initial is the value the counter document is created with when it does not exist yet;
		// each later call adds DELTA.
		IncrementOptions options = (IncrementOptions) IncrementOptions.incrementOptions().initial(couchbaseAsyncOperationFields.getInitial()).delta(DELTA).timeout(Duration.ofMillis(providerProperties.getTimeout())).retryStrategy(getRetryStrategy());
		if (isDurabilityLevel())// use Durability Level
			options.durability(getDurabilityLevel());
		else// use old way
			options.durability(getPersistTo(), getReplicateTo());

		try
		{
			String id = new StringBuilder(String.valueOf(objectName)).append(SUFFIX).toString();
			// Returning null here makes get() yield null instead of throwing, so the failure is
			// only recorded in the list.
			counterResultCompletableFuture = getAsyncCol(client).binary().increment(id, options).exceptionally(ex -> {
				failures.add(new CouchbaseAggregateException.Cause(ex));
				return null;
			});
			counterResult = counterResultCompletableFuture.get();
		}
		catch (Exception e)
		{
			failures.add(new CouchbaseAggregateException.Cause(e));
		}
		// Throwing here keeps a null counterResult from reaching the content() call below.
		if (!failures.isEmpty())
			throw new CouchbaseAggregateException(failures);

		return formatID(counterResult.content());
	}

	@Override
	public String generateID(Class<? extends IBaseDTO<?>> clazz)
	{
		return generateID(clazz.getSimpleName());
	}

	protected abstract String formatID(long id);

}
