package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;
import com.mellano.msbase.repository.utils.ISecureRandomHolder;
import com.mellano.msbase.repository.utils.implementation.SecureRandomHolder;

public class CouchbaseNumericIdGenerator extends AbstractCouchbaseObjectIdGenerator implements IObjectIDGenerator
{
	private int randomSize = 7;
	private static final int MAX_RANDOM_SIZE = 10;
	UniqueObfuscator obfuscator;
	ISecureRandomHolder secureRandomHolder = new SecureRandomHolder();

	public CouchbaseNumericIdGenerator(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields, int randomSize, UniqueObfuscator obfuscator)
	{
		super(couchbaseAsyncOperationFields);
		// Caps the random part at 10 digits; for example, 12 becomes 10.
		this.randomSize = randomSize > MAX_RANDOM_SIZE ? MAX_RANDOM_SIZE : randomSize;
		this.obfuscator = obfuscator;

	}

	@Override
	protected String formatID(long id)
	{
		long randomModulus = (long) Math.pow(10, randomSize);
		// Math.abs of a remainder in (-modulus, modulus) gives 0..modulus-1; for example,
		// randomSize 7, counter 42 and draw 1234567 give 421234567.
		long x = id * randomModulus + Math.abs(secureRandomHolder.getSecureRandom().nextLong() % randomModulus);

		return String.valueOf(obfuscator.obfuscate(x));
	}

}
