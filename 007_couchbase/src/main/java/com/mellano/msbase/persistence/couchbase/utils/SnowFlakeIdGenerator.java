package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;

/**
 * Time-based ids without a Couchbase counter: the milliseconds since 2020-01-01 UTC, then the
 * node id (2 digits), then a sequence within the millisecond (3 digits), in at most maxLength
 * decimal digits. One instance per application.
 */
public class SnowFlakeIdGenerator extends AbstractCouchbaseObjectIdGenerator implements IObjectIDGenerator
{
	private static final long EPOCH = 1577836800000L;
	private static final long NODE_MODULUS = 100;
	private static final long SEQUENCE_MODULUS = 1000;

	private static SnowFlakeIdGenerator instance;

	private final long timeModulus;
	private final long nodeId;
	private long lastTime = -1;
	private long sequence;

	private SnowFlakeIdGenerator(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields, Integer maxLength, Integer nodeId)
	{
		super(couchbaseAsyncOperationFields);
		int length = maxLength != null ? maxLength : 18;
		this.timeModulus = (long) Math.pow(10, length - 5);
		this.nodeId = (nodeId != null ? nodeId : 0) % NODE_MODULUS;
	}

	public static synchronized IObjectIDGenerator getInstance(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields,
			Integer maxLength, Integer nodeId, long numericA, long numericB)
	{
		if (instance == null)
			instance = new SnowFlakeIdGenerator(couchbaseAsyncOperationFields, maxLength, nodeId);
		return instance;
	}

	@Override
	protected synchronized String formatID(long id)
	{
		long now = System.currentTimeMillis();
		if (now == lastTime)
		{
			sequence = (sequence + 1) % SEQUENCE_MODULUS;
			// The sequence of this millisecond is used up: wait for the next one
			if (sequence == 0)
			{
				while (now <= lastTime)
					now = System.currentTimeMillis();
			}
		}
		else
		{
			sequence = 0;
		}
		lastTime = now;
		long time = (now - EPOCH) % timeModulus;
		return String.valueOf((time * NODE_MODULUS + nodeId) * SEQUENCE_MODULUS + sequence);
	}
}
