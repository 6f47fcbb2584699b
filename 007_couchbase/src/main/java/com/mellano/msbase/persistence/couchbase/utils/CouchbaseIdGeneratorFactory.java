/*
 * Chooses the id generator from the msb.objectid.generator.* properties. The type letter is
 * matched without regard to case, and "N", a null type or any unknown letter falls back to the
 * numeric generator. The sequential branch writes the configured initial into the shared operation
 * fields, and the counter increment reads it from there as its starting value.
 */
package com.mellano.msbase.persistence.couchbase.utils;

import com.mellano.msbase.persistence.couchbase.async.CouchbaseAsyncOperationFields;
import com.mellano.msbase.repository.utils.IObjectIDGenerator;

import org.springframework.beans.factory.annotation.Value;

public class CouchbaseIdGeneratorFactory implements ICouchbaseIdGeneratorFactory
{

	@Value("${msb.objectid.generator.randomsize:7}")
	private int randomSize;

	@Value("${msb.objectid.generator.type:N}")
	private String idGeneratorType;

	@Value("${msb.objectid.generator.initial:1}")
	private long initial;

	@Value("${msb.objectid.generator.numeric.a:699015293740230161}")
	private long numericA;

	@Value("${msb.objectid.generator.numeric.b:808754369805225830}")
	private long numericB;

	@Value("${msb.objectid.generator.numeric.maxLength:18}")
	private Integer maxLength;

	@Value("${msb.objectid.generator.nodeId:0}")
	private Integer nodeId;

	@Override
	public IObjectIDGenerator create(CouchbaseAsyncOperationFields couchbaseAsyncOperationFields)
	{
		if (idGeneratorType == null)
			idGeneratorType = "N";
		switch (idGeneratorType.toUpperCase())
		{
		case "S":
			// An initial outside 1..100000 stops creation with an IllegalStateException; for
			// example, initial 0 throws.
			if (initial >= 1 && initial <= 100000)
			{
				couchbaseAsyncOperationFields.setInitial(initial);
				return new CouchbaseSequentialIdGenerator(couchbaseAsyncOperationFields, maxLength);
			}
			throw new IllegalStateException(String.format("initial is of of range %s", initial));
		case "R":
			return new CouchbaseRandomizedIdGenerator(couchbaseAsyncOperationFields);
		case "T":
			return SnowFlakeIdGenerator.getInstance(couchbaseAsyncOperationFields, maxLength, nodeId, numericA, numericB);
		case "N":
		default:
			// With the default maxLength of 18 this is 10^18, which a double holds exactly, so the
			// cast loses nothing.
			Long maximumNumber = (long) Math.pow(10, maxLength);
			UniqueObfuscator obfuscator = new UniqueObfuscator(maximumNumber, numericA, numericB);
			return new CouchbaseNumericIdGenerator(couchbaseAsyncOperationFields, randomSize, obfuscator);
		}

	}

}
